package pelroria.comp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// fnRequest against the stand-in authentication server of stubs/, started here on 127.0.0.1:81-85
public class CACheckTest
{
	private static Process m_oStub;

	@BeforeClass
	public static void startStub() throws Exception
	{
		String strJava = Paths.get( System.getProperty( "java.home" ) , "bin" , "java" ).toString();
		// The paths are relative, so the tests must run from the project root; inheritIO puts the
		// server's error lines on the test console.
		m_oStub = new ProcessBuilder( strJava , "stubs/AuthServerStub.java" , "stubs/auth-data.txt" ).inheritIO().start();

		// One 30-second deadline covers all five ports together; once it passes, the last
		// connection IOException is thrown.
		long lDeadline = System.currentTimeMillis() + 30000;
		for( int nPort = 81; nPort <= 85; nPort++ )
		{
			while( true )
			{
				try( Socket s = new Socket( "127.0.0.1" , nPort ) )
				{
					break;
				}
				catch( IOException e )
				{
					if( System.currentTimeMillis() > lDeadline )
						throw e;
					Thread.sleep( 200 );
				}
			}
		}
	}

	@AfterClass
	public static void stopStub()
	{
		m_oStub.destroy();
	}

	@Before
	public void pointAtStub()
	{
		System.setProperty( "cacheck.server" , "http://127.0.0.1/cacheck.asp" );
	}

	@Test
	public void registeredBusinessesComeBackAsTheDataFileHoldsThem()
	{
		CACheck oCheck = new CACheck();

		assertEquals( 0 , oCheck.fnRequest( "tester" , "secret" , "1" , "1234567890" , "1234567890123" , "한빛" , "한빛정보평가원" ) );
		assertEquals( "00" , oCheck.getReturnCode() );
		assertEquals( "10" , oCheck.getStatusCode() );
		assertEquals( "한빛정보평가원" , oCheck.getReturnCompName() );
		assertEquals( "김민수" , oCheck.getReturnRepName() );

		// Reusing the same object checks that the getters report this call, not the first one.
		assertEquals( 0 , oCheck.fnRequest( "agency01" , "pass1234" , "1" , "1058712345" , "1234567890123" , "Pelroria" , "Pelroria Evaluation Center" ) );
		assertEquals( "00" , oCheck.getReturnCode() );
		assertEquals( "30" , oCheck.getStatusCode() );
		assertEquals( "Pelroria Evaluation Center" , oCheck.getReturnCompName() );
		assertEquals( "Jane Park" , oCheck.getReturnRepName() );
	}

	@Test
	public void badInputGivesInputDataErr()
	{
		CACheck oCheck = new CACheck();

		assertEquals( -9 , oCheck.fnRequest( "" , "secret" , "1" , "1234567890" , "1234567890123" , "a" , "b" ) );
		assertEquals( -9 , oCheck.fnRequest( "tester" , "secret" , "1" , "12345678901" , "1234567890123" , "a" , "b" ) );
	}

	@Test
	public void wrongPasswordGivesPwdMismatchErr()
	{
		CACheck oCheck = new CACheck();

		// The server answers a wrong password with a reply keyed to a random one, and the test
		// expects the return code to stay empty.
		assertEquals( -12 , oCheck.fnRequest( "tester" , "wrong" , "1" , "1234567890" , "1234567890123" , "a" , "b" ) );
		assertEquals( "" , oCheck.getReturnCode() );
	}

	@Test
	public void noServerGivesSvrConnErr()
	{
		System.setProperty( "cacheck.server" , "http://127.0.0.2/cacheck.asp" );

		assertEquals( -18 , new CACheck().fnRequest( "tester" , "secret" , "1" , "1234567890" , "1234567890123" , "a" , "b" ) );
	}
}
