/*
 * Example: a user's program that sends one check request through pelroria.comp.CACheck and prints the answer.
 *
 * java --add-exports java.base/com.sun.crypto.provider=ALL-UNNAMED -Dcacheck.server=http://127.0.0.1/cacheck.asp \
 *      -cp target/classes example/CACheckExample.java <userID> <passwd> <requestType> <snumber> <bnumber> <compName> <repName>
 */
import pelroria.comp.CACheck;

public class CACheckExample
{
	public static void main( String[] args )
	{
		CACheck oCheck = new CACheck();
		// Arguments go in fixed order; with fewer than seven, the args lookup throws
		// ArrayIndexOutOfBoundsException before fnRequest runs.
		int nRet = oCheck.fnRequest( args[ 0 ] , args[ 1 ] , args[ 2 ] , args[ 3 ] , args[ 4 ] , args[ 5 ] , args[ 6 ] );

		System.out.println( "fnRequest:         " + nRet );
		// The getters are printed whatever nRet is; after a negative result they may hold empty
		// strings, as the password-mismatch test shows for the return code.
		System.out.println( "return code:       " + oCheck.getReturnCode() );
		System.out.println( "status code:       " + oCheck.getStatusCode() );
		System.out.println( "institution name:  " + oCheck.getReturnCompName() );
		System.out.println( "person in charge:  " + oCheck.getReturnRepName() );
	}
}
