/*
 * Stand-in for the authentication server that pelroria.comp.CACheck talks to; the real host can't be had here.
 * It does the server's half of CACheck's protocol on 127.0.0.1, ports 81 to 85, with the users and businesses
 * of its data file (see stubs/auth-data.txt).
 *
 * Start: java stubs/AuthServerStub.java stubs/auth-data.txt
 * Its return codes: "00" the business number is registered, "01" it is not.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthServerStub
{
	static final String RET_FOUND			= "00";		// 등록된 사업자번호
	static final String RET_NOT_REGISTERED	= "01";		// 등록되지 않은 사업자번호

	static final Charset EUC_KR = Charset.forName( "euc-kr" );

	static Map<String, String>		m_mapUsers	= new HashMap<>();		// 사용자ID -> 패스워드
	static Map<String, String[]>	m_mapBiz	= new HashMap<>();		// 사업자번호 -> 상태코드, 기관명, 담당자명

	public static void main( String[] args ) throws Exception
	{
		for( String strLine : Files.readAllLines( Paths.get( args[ 0 ] ) , StandardCharsets.UTF_8 ) )
		{
			String[] strField = strLine.split( "\\|" , -1 );

			if( strField[ 0 ].equals( "user" ) && strField.length == 3 )
				m_mapUsers.put( strField[ 1 ] , strField[ 2 ] );
			else if( strField[ 0 ].equals( "biz" ) && strField.length == 5 )
				m_mapBiz.put( strField[ 1 ] , new String[] { strField[ 2 ] , strField[ 3 ] , strField[ 4 ] } );
		}

		for( int nPort = 81; nPort <= 85; nPort++ )
		{
			ServerSocket oServer = new ServerSocket( nPort , 50 , InetAddress.getByName( "127.0.0.1" ) );
			new Thread( () -> serve( oServer ) ).start();
		}
		System.out.println( "auth server stub listening on 127.0.0.1:81-85" );
	}

	static void serve( ServerSocket oServer )
	{
		while( true )
		{
			try( Socket s = oServer.accept() )
			{
				s.setSoTimeout( 5000 );
				String strEncData = readEncData( s.getInputStream() );

				if( strEncData == null )
					continue;

				String strBody	= fnAnswer( strEncData );

				// 헤더를 먼저 보내고, 본문은 잠시 후 따로 전송(응답이 여러 패킷으로 나뉘어 도착)
				OutputStream oOut = s.getOutputStream();
				oOut.write( ( "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + strBody.length()
							+ "\r\nConnection: close\r\n\r\n" ).getBytes( StandardCharsets.US_ASCII ) );
				oOut.flush();
				Thread.sleep( 100 );
				oOut.write( strBody.getBytes( StandardCharsets.US_ASCII ) );
				oOut.flush();
			}
			catch( Exception e )
			{
				System.err.println( "auth server stub: " + e );
			}
		}
	}

	// POST 요청의 enc_data= 이후 값(Base64 원문), 요청 없이 닫힌 연결은 null
	static String readEncData( InputStream oIn ) throws Exception
	{
		ByteArrayOutputStream oHead = new ByteArrayOutputStream();
		String strHead = "";

		while( !strHead.endsWith( "\r\n\r\n" ) )
		{
			int n = oIn.read();
			if( n < 0 )
				return null;
			oHead.write( n );
			strHead = oHead.toString( StandardCharsets.US_ASCII );
		}

		int nLength = 0;
		for( String strLine : strHead.split( "\r?\n" ) )
		{
			if( strLine.toLowerCase().startsWith( "content-length:" ) )
				nLength = Integer.parseInt( strLine.substring( 15 ).trim() );
		}

		String strBody	= new String( oIn.readNBytes( nLength ) , StandardCharsets.US_ASCII );
		int nPos		= strBody.indexOf( "enc_data=" );

		if( nPos < 0 )
			throw new IllegalArgumentException( "no enc_data in request" );
		return strBody.substring( nPos + 9 );
	}

	// 요청을 복호화하여 사업자번호를 조회하고, 응답을 암호화하여 반환
	static String fnAnswer( String strEncData ) throws Exception
	{
		byte[] bData = Base64.getDecoder().decode( strEncData );

		if( bData[ 0 ] != 2 || bData[ 1 ] != 0 )
			throw new IllegalArgumentException( "cipher version " + bData[ 0 ] + "." + bData[ 1 ] );

		int nOffset			= 3 + bData[ 2 ];
		String strUserID	= new String( bData , 3 , bData[ 2 ] , EUC_KR );
		byte[] bHash		= Arrays.copyOfRange( bData , nOffset , nOffset += 32 );
		byte[] bIdPwdHash	= Arrays.copyOfRange( bData , nOffset , nOffset += 32 );
		byte[] bKeyCipher	= Arrays.copyOfRange( bData , nOffset , nOffset += 48 );
		byte[] bEncData		= Arrays.copyOfRange( bData , nOffset , bData.length );

		String strPasswd = m_mapUsers.get( strUserID );

		// 미등록 사용자, 패스워드 불일치 : 다른 패스워드로 응답하여 클라이언트가 불일치를 확인
		if( strPasswd == null || !Arrays.equals( bIdPwdHash , getHashValue( ( strUserID + strPasswd ).getBytes( EUC_KR ) ) ) )
			return fnEncode( strUserID , UUID.randomUUID().toString() , "" );

		byte[] bRandomKey	= getCipherValue( Cipher.DECRYPT_MODE , getHashValue( strPasswd.getBytes( EUC_KR ) ) , bKeyCipher );
		byte[] bPlain		= getCipherValue( Cipher.DECRYPT_MODE , bRandomKey , bEncData );

		if( !Arrays.equals( bHash , getHashValue( bPlain ) ) )
			throw new IllegalArgumentException( "request hash mismatch" );

		// 요청일시^IP주소^사용자ID|패스워드|요청구분|사업자번호|법인등록번호|사업자명|피평가기관명
		String[] strField	= new String( bPlain , EUC_KR ).split( "\\^" , 3 )[ 2 ].split( "\\|" , -1 );
		String[] strBiz		= m_mapBiz.get( strField[ 3 ] );

		if( strBiz == null )
			return fnEncode( strUserID , strPasswd , RET_NOT_REGISTERED + "|||" );
		return fnEncode( strUserID , strPasswd , RET_FOUND + "|" + String.join( "|" , strBiz ) );
	}

	// 응답 암호화 : 헤더, 사용자ID, 전문 해시, 사용자ID + 패스워드 해시, 암호화된 랜덤 키, 암호화된 전문
	static String fnEncode( String strUserID , String strPasswd , String strAnswer ) throws Exception
	{
		String strPlain = new SimpleDateFormat( "yyMMddHHmmss" ).format( new Date() ) + "^"
						+ String.format( "%-15.15s" , InetAddress.getLocalHost().getHostAddress() ) + "^" + strAnswer;
		byte[] bPlain		= strPlain.getBytes( EUC_KR );
		byte[] bUserID		= strUserID.getBytes( EUC_KR );
		byte[] bRandomKey	= new byte[ 32 ];
		new SecureRandom().nextBytes( bRandomKey );

		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		oOut.write( new byte[] { 2 , 0 , (byte)bUserID.length } );
		oOut.write( bUserID );
		oOut.write( getHashValue( bPlain ) );
		oOut.write( getHashValue( ( strUserID + strPasswd ).getBytes( EUC_KR ) ) );
		oOut.write( getCipherValue( Cipher.ENCRYPT_MODE , getHashValue( getHashValue( strPasswd.getBytes( EUC_KR ) ) ) , bRandomKey ) );
		oOut.write( getCipherValue( Cipher.ENCRYPT_MODE , bRandomKey , bPlain ) );
		return Base64.getEncoder().encodeToString( oOut.toByteArray() );
	}

	static byte[] getHashValue( byte[] bData ) throws Exception
	{
		return MessageDigest.getInstance( "SHA-256" ).digest( bData );
	}

	// AES-128-CBC : 32바이트 키의 앞 16바이트는 암호화키, 뒤 16바이트는 초기화벡터
	static byte[] getCipherValue( int nMode , byte[] bKey , byte[] bData ) throws Exception
	{
		Cipher oCipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		oCipher.init( nMode , new SecretKeySpec( bKey , 0 , 16 , "AES" ) , new IvParameterSpec( bKey , 16 , 16 ) );
		return oCipher.doFinal( bData );
	}
}
