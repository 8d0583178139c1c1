/*
 * Sends a business-registration check request to an authentication server as a raw HTTP POST and
 * reads the result fields back. fnRequest checks the inputs, joins them with '|', and has fnEncode
 * wrap them in a versioned, Base64-encoded envelope. The envelope holds a header with the version
 * and user ID, hashes of the body and of user ID plus password, a random AES key sealed under a
 * password-derived key, and the body sealed under that random key. The reply body goes through
 * fnDecode, which reverses the envelope, checks both hashes and strips a date and IP prefix.
 * fnRequest then splits the plain text into the four fields the getters return. Instance fields
 * carry results between these calls, so one instance serves one request at a time.
 */
package pelroria.comp;

import com.sun.crypto.provider.SunJCE;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CACheck
{

	/* Processing return code */
	final int PROC_OK				= 0;		// 정상처리
	final int PROCESS_ERR			= -1;		// 처리 중 오류 발생
	final int ENC_PROC_ERR			= -2;		// 암호화 처리 중 오류 발생
	final int ENC_DATA_ERR			= -3;		// 암호문 처리 중 오류 발생
	final int DEC_PROC_ERR			= -4;		// 복호화 처리 중 오류 발생
	final int DEC_HASH_ERR			= -5;		// 복호문 해시 값 비교 오류
	final int DEC_DATA_ERR			= -6;		// 복호문 문자열 처리 중 오류 발생
	final int CIPHER_VERSION_MISMATCH= -7;		// 데이터의 암호 버전(x.y)과 class의 암호 버전이 불일치
	final int CIPHER_VERSION_ERR	= -8;		// 버전 확인 예외 오류
	final int INPUT_DATA_ERR		= -9;		// 입력자료 오류
	final int PWD_MISMATCH_ERR		= -12;		// 자료 암복호 패스워드 불일치(사용자코드 + 패스워드의 해시 값 비교 오류)
	final int RECV_DATA_ERR			= -18;		// 수신자료 처리 중 오류 발생
	final int SVR_CONN_ERR			= -18;		// 서버와 연결 오류


	/* inner constant define */
	static final short CIPHER_HEADER_LEN		= 3	;
	/**
	 * Lengths of the prefix inside a decrypted body: 12 date digits plus '^' make 13, and 15 IP
	 * characters plus '^' make 16, so the payload itself starts at offset 29.
	 */
	static final short CIPHER_DATETIME_LEN		= 13;
	static final short CIPHER_IPADDRESS_LEN		= 16;
	/**
	 * AES-128 keys and IVs are 16 bytes each, so a 32-byte SHA-256 digest or random key is split
	 * into a key half and an IV half.
	 */
	static final short AES128_CIPHER_KEYLEN		= 16;
	static final short SHA256_DIGEST_VALUELEN	= 32;		// SHA256 해시코드 길이
	/**
	 * A 32-byte key encrypted with AES/CBC/PKCS5Padding always grows by one full 16-byte padding
	 * block, giving 48.
	 */
	static final short SECRET_KEY_CIPHER_LEN	= 48;

	/**
	 * Written as the first two envelope bytes by fnEncode and required back by checkCipherVersion.
	 */
	static final byte CRYPT_VERSION_MAJOR		= 2;		// 암호 버전(Major)
	static final byte CRYPT_VERSION_MINOR		= 0;		// 암호 버전(Minor)


	// Number of input data.
	final int LEN_REQUEST_TYPE	= 1; 		// 요청구분
	final int LEN_SNUMBER		= 10;		// 사업자번호
	final int LEN_BNUMBER		= 13;		// 사업자등록번호
	final int LEN_COMPNAME_MAX	= 40;		// 사업자명(최대 40자)
	final int LEN_REPNAME_MAX	= 40;		// 피평가기관명(최대 40자)


	// 보안서버 접속을 위한 세팅 값
	final String AUTH_SERVER_ADDR = System.getProperty( "cacheck.server" , "http://203.0.113.10/cacheck.asp" );        // 주 인증서버 정보
	/**
	 * Base port only; fnRequest adds the clock value modulo 5 and ignores any port in the URL, so
	 * if the low 32 bits of the clock are 1234567, then 1234567 % 5 = 2 and the connection goes to
	 * port 83.
	 */
	final int	 AUTH_SERVER_PORT = 81;         // 기본 포트번호

	// 자료 수신 시 자료 개수
	static final short AUTH_RETURN_DATA_CNT		= 4;							// 보안서버 리턴자료수(리턴코드, 상태코드, 기관명, 담당자명)

	// Member variable
	private String m_strPlainData		= "";						// 서버 응답을 복호화한 데이터
	private String m_strCipherData		= "";						// 인증을 위해 샌드될 데이타 암호화된 입력정보 값
	/**
	 * Filled by fnDecode from the prefix of the decrypted reply; no getter exposes them.
	 */
	private String m_strCipherDateTime		= "";					// 암호화된 데이터를 처리한 시간
	private String m_strCipherIPAddress	= "";						// 암호문을 생성한 서버IP

	/**
	 * Set only after a reply decrypts and splits into four fields; fnRequest empties them first,
	 * so after any failure the getters return empty strings.
	 */
	private String m_strReturnCode		= "";						// 서버에서 리턴되는 코드
	private String m_strReturnCompName	= "";						// 서버에서 리턴되는 기관명
	private String m_strReturnRepName	= "";						// 서버에서 리턴되는 담당자명
	private String m_strStatusCode		= "";  						// 평가진행 상태코드


	// Base64 인코딩을 위한 table
	private static byte[] mBase64EncMap =	{ 	0x41,0x42,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x4b,0x4c,0x4d,0x4e,0x4f,0x50,0x51,0x52,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,
	                                0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x6b,0x6c,0x6d,0x6e,0x6f,0x70,0x71,0x72,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,
	                                0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x2b,0x2f };

	// Base64 디코딩을 위한 table, 128바이트 공간을 사용
	private static byte[] mBase64DecMap = new byte[128];
	/**
	 * Builds the reverse table, where each encoding byte indexes its 6-bit value; bytes below 128
	 * that are not in the table, '=' included, stay zero.
	 */
	static
	{
		for( int i = 0; i < mBase64EncMap.length; i++ )
			mBase64DecMap[ mBase64EncMap[ i ] ] = (byte)i;
	}


	/**
	 * Registers the JCE provider that getEncodeValue and getDecodeValue ask for by name.
	 */
	public CACheck( )
	{
		Security.addProvider( new SunJCE() );
	}


	/**
	 * Encodes every 3 input bytes as 4 table characters and pads the last group with '='; for 5
	 * bytes the output is (5+2)/3*4 = 8 characters: four from the full group, three from the
	 * 2-byte tail, then one '='.
	 */
	private String base64Encode( byte[] lpData ) throws Exception
	{
		if( ( null == lpData ) || ( 0 == lpData.length ) )
			throw new IllegalArgumentException( "Can not encode NULL or empty byte array." );

		int nPos			= 0;
		int i				= 0;
		byte[] lpEncodedData = new byte[ ( lpData.length + 2 ) / 3 * 4 ];

		// Runs only over complete 3-byte groups; the bound length-2 stops before a group that
		// would read past the end.
		for( ; i < lpData.length - 2; i += 3 )
		{
			// 1st
			lpEncodedData[ nPos++ ] = mBase64EncMap[ ( lpData[ i ] >>> 2 ) & 0x3f ];
			// 2nd
			lpEncodedData[ nPos++ ] = mBase64EncMap[ (((lpData[ i ] << 4) & 0x3f) | (( lpData[ i + 1 ] >>> 4) & 0x0f)) ];
			// 3rd
			lpEncodedData[ nPos++ ] = mBase64EncMap[ (((lpData[ i + 1 ] << 2) & 0x3f) | (( lpData[ i + 2 ] >>> 6) & 0x03)) ];
			// 4th
			lpEncodedData[ nPos++ ] = mBase64EncMap[ lpData[ i + 2 ] & 0x3f ];
		}

		// 남은 1~2 바이트 처리
		if( i < lpData.length )
		{
			// 1st
			lpEncodedData[ nPos++ ] = mBase64EncMap[ ( lpData[ i ] >>> 2) & 0x3f ];

			// 2nd
			if( i < lpData.length - 1 )
				lpEncodedData[ nPos++ ] = mBase64EncMap[ (((lpData[ i ] << 4) & 0x3f) | (( lpData[ i + 1] >>> 4) & 0x0f)) ];
			else
				lpEncodedData[ nPos++ ] = mBase64EncMap[ (( lpData[ i ] << 4) & 0x3f) ];

			// 3rd
			if( i < lpData.length - 1 )
				lpEncodedData[ nPos++ ] = mBase64EncMap[ (( lpData[ i + 1] << 2) & 0x3f) ];
		}

		// 4th : padding
		while( nPos < lpEncodedData.length )
		{
			lpEncodedData[ nPos ] = (byte)'=';
			nPos++;
		}

		// Every output byte is in the ASCII range, which EUC-KR maps one to one, so the string
		// length equals the byte count that fnRequest puts in Content-Length.
		return( new String( lpEncodedData, "euc-kr" ) );
	}

	/**
	 * Reverses base64Encode; the decoded length is the unpadded character count minus one per
	 * 4-character group, so 8 characters with two '=' give 6 - 2 = 4 bytes. A byte of 128 or above
	 * falls outside the 128-entry table and throws, which fnDecode reports as DEC_PROC_ERR.
	 */
	private byte[] base64Decode( String lpString ) throws Exception
	{
		if( ( null == lpString ) || ( 0 == lpString.length() ) )
			throw new IllegalArgumentException( "Can not decode NULL or empty string." );

		byte[] lpEncodedData = lpString.getBytes( "euc-kr" );
		int nEncodedLength	= lpEncodedData.length;							// 디코드할 데이터 길이

		// padding 을 제외한 길이 구하기
		while( lpEncodedData[ nEncodedLength - 1 ] == (byte)'=' ) nEncodedLength--;

		int nPos			= 0;
		int nDecodedLength	= nEncodedLength - ( lpEncodedData.length / 4 );	// 4바이트 단위로 코드, Padding 에 의해 1~2 Byte 적을 수 있음
		byte[] lpDecodedData	= new byte[ nDecodedLength ];

		// Converts the buffer in place from characters to 6-bit values before the bit packing
		// below.
		for( int i = 0; i < lpEncodedData.length; i++ )
			lpEncodedData[ i ] = mBase64DecMap[ lpEncodedData[ i ] ];

		int nDecPos;
		// Each full group of 4 values yields 3 bytes; the two checks after the loop emit the 1 or
		// 2 bytes of a short final group.
		for( nDecPos = 0; nDecPos < nDecodedLength - 2; nDecPos += 3 )
		{
			// 1st
			lpDecodedData[ nDecPos ]		= (byte)(((lpEncodedData[ nPos ] << 2) & 0xff) | ((lpEncodedData[ nPos + 1 ] >>> 4) & 0x03));
			// 2nd
			lpDecodedData[ nDecPos + 1 ]	= (byte)(((lpEncodedData[ nPos + 1 ] << 4) & 0xff) | ((lpEncodedData[ nPos + 2 ] >>> 2) & 0x0f));
			// 3rd
			lpDecodedData[ nDecPos + 2 ]	= (byte)(((lpEncodedData[ nPos + 2 ] << 6) & 0xff) | (lpEncodedData[ nPos + 3 ] & 0x3f));

			nPos += 4;
		}

		if( nDecPos < nDecodedLength )
			lpDecodedData[ nDecPos ] = (byte)(((lpEncodedData[ nPos ] << 2) & 0xff) | ((lpEncodedData[ nPos + 1] >>> 4) & 0x03));

		nDecPos++;

		if( nDecPos < nDecodedLength )
			lpDecodedData[ nDecPos ] = (byte)(((lpEncodedData[ nPos + 1 ] << 4) & 0xff) | ((lpEncodedData[ nPos + 2] >>> 2) & 0x0f));

		return lpDecodedData;
	}


	// 반환시 리턴코드, 피평가기관명, 담당자명 - 정상, 오류 상관없이 반환코드 설정된 경우 반환
	public String getReturnCode()
	{
		return m_strReturnCode;
	}

	public String getReturnCompName()
	{
		return m_strReturnCompName;
	}

	public String getReturnRepName()
	{
		return m_strReturnRepName;
	}

	public String getStatusCode()
	{
		return m_strStatusCode;
	}

	/**
	 * Performs one full round trip and returns PROC_OK or a negative code; on PROC_OK the four
	 * getters hold the reply fields. A null argument throws NullPointerException from the length
	 * checks, before the try block catches anything.
	 */
	public int fnRequest( String strUserID , String strPasswd , String strRequestType , String strSnumber , String strBnumber , String strCompName , String strRepName )
	{
		// Limits count Java chars, not bytes; the user ID's byte count must still fit the single
		// length byte of the envelope header.
		if( strUserID.length() > 20 ) return INPUT_DATA_ERR;							// 사용자코드
		if( strPasswd.length() > 127 ) return INPUT_DATA_ERR;							// 패스워드
		if( strRequestType.length() != LEN_REQUEST_TYPE ) return INPUT_DATA_ERR;		// 요청구분
		if( strSnumber.length() > LEN_SNUMBER ) return INPUT_DATA_ERR;					// 사업자번호
		if( strBnumber.length() > LEN_BNUMBER ) return INPUT_DATA_ERR;					// 법인등록번호
		if( strCompName.length() > LEN_COMPNAME_MAX ) return INPUT_DATA_ERR;			// 사업자명
		if( strRepName.length() > LEN_REPNAME_MAX ) return INPUT_DATA_ERR;				// 피평가기관명

		// 인증서버 포트 : 현재 시각에 따라 기본 포트부터 5개 포트 중 하나를 선택
		int nPort = AUTH_SERVER_PORT + ( Math.abs( (int)System.currentTimeMillis() ) % 5 );


		int		nProcRet	=	PROC_OK;

		StringBuffer strSndData	= new StringBuffer();

		String	strUrl		= AUTH_SERVER_ADDR;		// 접속 URL
		String	strEncData	= "";					// 수신된 암호화 데이터
		String	strHost		= "";
		String	strFile		= "";
		Socket	s			= null;

		// Clears the results of any earlier call so a failed request cannot leave stale fields for
		// the getters.
		m_strPlainData		= "";
		m_strCipherData		= "";
		m_strReturnCode		= "";
		m_strReturnCompName	= "";
		m_strReturnRepName	= "";
		m_strStatusCode		= "";

		try
		{
			strSndData.append(strUserID);
			strSndData.append("|");
			strSndData.append(strPasswd);
			strSndData.append("|");
			strSndData.append(strRequestType);
			strSndData.append("|");
			strSndData.append(strSnumber);
			strSndData.append("|");
			strSndData.append(strBnumber);
			strSndData.append("|");
			strSndData.append(strCompName);
			strSndData.append("|");
			strSndData.append(strRepName);

			// fnEncode stores the Base64 envelope in m_strCipherData, which the POST body below
			// reads; it trims the user ID and password again and rejects blank ones.
			nProcRet = fnEncode( strUserID , strPasswd , strSndData.toString() );

			if( nProcRet != PROC_OK )	return nProcRet;

			// Empties the buffer so it can be reused for the HTTP request text.
			strSndData.delete( 0, strSndData.capacity() );
			// Only the host and path come from the URL; the scheme and any port in it are ignored
			// in favour of the port picked above.
			URL oUrl	= new URL(strUrl);
			strHost		= oUrl.getHost();  
			strFile		= oUrl.getFile();

			s						= new Socket();
			// Both the connect and every read give up after 5 seconds; a timeout is not a
			// SocketException, so it lands in the generic catch as PROCESS_ERR.
			s.connect( new InetSocketAddress( strHost , nPort ) , 5000 );
			s.setSoTimeout(5000);
			PrintWriter oSndBuffer	= new PrintWriter(s.getOutputStream(), false);
			InputStream oRcvBuffer	= s.getInputStream();

			strSndData.append("POST " + strFile + " HTTP/1.1\n");
			strSndData.append("Accept: */*\n");
			strSndData.append("Content-Type: application/x-www-form-urlencoded\n");
			strSndData.append("Host: " + strHost + ":" + nPort + "\n");
			// 9 is the length of the "enc_data=" prefix; Base64 text is one byte per char, so the
			// char length equals the body's byte length.
			strSndData.append("Content-Length: " + (m_strCipherData.length() + 9) + "\n");
			strSndData.append("Connection: close\n");
			strSndData.append("Cache-Control: no-cache\r\n\r\n");
			strSndData.append("enc_data=");
			strSndData.append(m_strCipherData);
			oSndBuffer.print(strSndData.toString());
			oSndBuffer.flush();

			String strLine	= "";

			// Reads until the server closes the connection, which the Connection: close header
			// asks for; the bytes are decoded with the platform default charset.
			strEncData	= new String( oRcvBuffer.readAllBytes() );
			int nStartPos = strEncData.indexOf("\r\n\r\n");

			if( nStartPos > 0 )
				strEncData = strEncData.substring( nStartPos + 4 ).trim();
			else if( nStartPos < 0 && strEncData.indexOf("100 Continue") > 0)
			{
				// Reached when no blank line came back but the text holds "100 Continue"; the
				// whole request, headers and body, is sent again and the second reply is parsed
				// the same way.
				oSndBuffer.print(strSndData.toString());
				oSndBuffer.flush();

				strLine		= new String( oRcvBuffer.readAllBytes() );

				nStartPos	= strLine.indexOf("\r\n\r\n");
				if( nStartPos > 0 )
					strEncData = strLine.substring( nStartPos + 4 ).trim();
				else
					nProcRet = RECV_DATA_ERR;
			}
			else
				nProcRet = RECV_DATA_ERR;

			strSndData.setLength(0);

			if( nProcRet != PROC_OK )	return nProcRet;

			// fnDecode leaves the payload that follows the date and IP prefix in m_strPlainData.
			nProcRet	= fnDecode( strUserID , strPasswd , strEncData );

			if( nProcRet != PROC_OK )	return nProcRet;

			// The limit of 4 keeps any further '|' in the last field: "00|1|A|B|C" splits into
			// "00", "1", "A" and "B|C"; fewer than four fields gives RECV_DATA_ERR.
			String[] splitData			= m_strPlainData.split("\\|" , AUTH_RETURN_DATA_CNT);
			if( splitData.length < AUTH_RETURN_DATA_CNT )
			{
				nProcRet			= RECV_DATA_ERR;
			}
			else
			{
				m_strReturnCode		= splitData[0];									// 리턴코드
				m_strStatusCode		= splitData[1];									// 상태코드
				m_strReturnCompName	= splitData[2];									// 기관명
				m_strReturnRepName	= splitData[3];									// 담당자명
			}
		}
		catch (ConnectException e)
		{
			// ConnectException and other SocketExceptions both map to SVR_CONN_ERR; anything else,
			// including timeouts and malformed URLs, maps to PROCESS_ERR.
			e.printStackTrace();
			nProcRet = SVR_CONN_ERR;
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			nProcRet = SVR_CONN_ERR;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			nProcRet = PROCESS_ERR;
		}
		finally
		{
			try
			{
				// Closing the socket also closes its streams; close errors are ignored so they
				// cannot replace the return code.
				if( s != null )	s.close();
			}
			catch( Exception e )
			{
			}
		}
		return nProcRet;
	}

	/**
	 * Builds the envelope described below and stores its Base64 form in m_strCipherData, or leaves
	 * it empty and returns INPUT_DATA_ERR or ENC_PROC_ERR.
	 */
	private int fnEncode( String strUserID , String strPasswd , String strEncData )
	{
		int		nProcRet = PROC_OK;
		int		nSourceLen		= 0;

		m_strCipherData = "";
		// 입력값 확인
		if( (strUserID.trim()).length() == 0 || (strUserID.trim()).length() > 127 || (strPasswd.trim()).length() == 0 )
			nProcRet = INPUT_DATA_ERR;
		else
		{
			Date date		= new Date( System.currentTimeMillis() );
			// 12 digits; together with the '^' that follows, they fill the 13-byte date slot that
			// fnDecode expects at the start of a decrypted body.
			SimpleDateFormat simpleDate	= new SimpleDateFormat("yyMMddHHmmss");
			String strDate	= simpleDate.format(date);

			strUserID		= strUserID.trim();
			strPasswd			= strPasswd.trim();

			byte[] bKeyData = null;
			byte[] bInitVector = null;
			byte[] bHeader = null;
			byte[] bUserID = null;
			byte[] bSourceHash = null;
			byte[] bKeyHash = null;
			byte[] bKeyCipher = null;
			byte[] encode = null;
			byte[] enBase64 = null;

			StringBuffer strTemp = new StringBuffer();

			try
			{
				/****************************************************************
				 * 서버로 전송할 데이터 구성(전체를 Base64로 인코딩)
				 * 1. 암호 버전정보 2바이트(2.0) + 사용자ID의 바이트 길이 1바이트
				 * 2. 사용자ID
				 * 3. 요청일시^IP주소^전문 데이터의 SHA-256 해시(32바이트)
				 * 4. 사용자ID + Password 의 SHA-256 해시(32바이트)
				 * 5. Password 해시로 암호화한 랜덤 키(48바이트)
				 * 6. 랜덤 키로 암호화한 요청일시^IP주소^전문 데이터(가변길이)
				 ****************************************************************/

				// 1. 버전정보(2바이트) + 사용자ID의 바이트 길이(1바이트)
				bHeader		= new byte[ CIPHER_HEADER_LEN ];
				bHeader[ 0 ]	= CRYPT_VERSION_MAJOR;
				bHeader[ 1 ]	= CRYPT_VERSION_MINOR;
				// getBytes() here uses the platform default charset while the body is hashed and
				// encrypted as EUC-KR; the length byte and the ID bytes come from the same kind of
				// call, so they agree.
				bHeader[ 2 ]	= (byte)strUserID.getBytes().length;

				// 2. 사용자ID
				bUserID		= strUserID.getBytes();

				// nSourceLen tracks the fixed-size part of the envelope, 3 + ID length + 32 + 32 +
				// 48, which is 123 bytes for an 8-byte ID; the ciphertext length is added when the
				// array is allocated.
				nSourceLen		=	CIPHER_HEADER_LEN + bUserID.length;

				// 요청일시 + IP주소 + 전문데이터
				strTemp.append(strDate);
				strTemp.append("^");
				// Always 15 characters, so the IP slot plus its '^' takes 16 bytes.
				strTemp.append(getLocalIPAddr());
				strTemp.append("^");
				strTemp.append(strEncData);				// 실제 전문 데이터

				// 3. 전문 해시
				bSourceHash	= getHashValue( strTemp.toString() );
				nSourceLen	= nSourceLen + SHA256_DIGEST_VALUELEN;

				// 4. 사용자ID + Password 해시(인증용)
				bKeyHash	= getHashValue( strUserID + strPasswd );
				nSourceLen	= nSourceLen + SHA256_DIGEST_VALUELEN;

				// Password 해시의 앞 16Byte 는 비밀키, 뒤 16Byte 는 초기화벡터로 사용
				bKeyData = getHashValue( strPasswd );
				byte[] bKeyTmp = new byte[ AES128_CIPHER_KEYLEN ];		// AES128 암호화키
				bInitVector = new byte[ AES128_CIPHER_KEYLEN ];			// AES128 초기화 백터

				// The first 16 digest bytes become the AES key and the last 16 the IV.
				for( int i = 0; i < AES128_CIPHER_KEYLEN; i++ )
				{
					bKeyTmp		[ i ] = bKeyData[ i ];
					bInitVector	[ i ] = bKeyData[ AES128_CIPHER_KEYLEN + i ];
				}

				// 전문 암호화에 사용할 랜덤 키(32바이트)
				byte[] bRandomKey = new byte[ SHA256_DIGEST_VALUELEN ];
				// A fresh 32-byte key for each request; only its 48-byte encryption under the
				// password-derived key travels in the envelope.
				new SecureRandom().nextBytes( bRandomKey );

				// 5. 랜덤 키를 Password 기반 키로 암호화
				bKeyCipher = getEncodeValue( bKeyTmp , bInitVector , bRandomKey );

				// getEncodeValue returns null on any cipher failure instead of throwing.
				if( bKeyCipher == null )
					nProcRet = ENC_PROC_ERR;
				else
				{
					nSourceLen	= nSourceLen + SECRET_KEY_CIPHER_LEN;

					// 랜덤 키의 앞 16Byte 는 비밀키, 뒤 16Byte 는 초기화벡터로 사용
					bKeyTmp			= new byte[ AES128_CIPHER_KEYLEN ];
					bInitVector		= new byte[ AES128_CIPHER_KEYLEN ];
					for( int i = 0; i < AES128_CIPHER_KEYLEN; i++ )
					{
						bKeyTmp			[ i ] = bRandomKey[ i ];
						bInitVector		[ i ] = bRandomKey[ AES128_CIPHER_KEYLEN + i ];
					}

					// 6. 전문 데이터 암호화
					encode = getEncodeValue( bKeyTmp , bInitVector , strTemp.toString().getBytes("euc-kr") );

					if( encode == null )
						nProcRet = ENC_PROC_ERR;
					else
					{
						// 전체 데이터 조합
						enBase64 = new byte[ nSourceLen + encode.length ];
						// Copies the six parts in the order of the layout above; fnDecode reads
						// them back at the same offsets, so order and sizes must match on both
						// sides.
						int nPos = 0;

						for( int i = 0; i < CIPHER_HEADER_LEN; i++ )
							enBase64[ nPos++ ] = bHeader[ i ];

						for( int i = 0; i < bUserID.length; i++ )
							enBase64[ nPos++ ] = bUserID[ i ];

						for( int i = 0; i < SHA256_DIGEST_VALUELEN; i++ )
							enBase64[ nPos++ ] = bSourceHash[ i ];

						for( int i = 0; i < SHA256_DIGEST_VALUELEN; i++ )
							enBase64[ nPos++ ] = bKeyHash[ i ];

						for( int i = 0; i < SECRET_KEY_CIPHER_LEN; i++ )
							enBase64[ nPos++ ] = bKeyCipher[ i ];

						for( int i = 0; i < encode.length; i++ )
							enBase64[ nPos++ ] = encode[ i ];

						// byte[] to base64 encoding
						m_strCipherData	= base64Encode( enBase64 );
					}
				}
			}
			catch( Exception e )
			{
				// Any exception, including a charset error or a null hash from getHashValue,
				// becomes ENC_PROC_ERR.
				nProcRet	= ENC_PROC_ERR;
				e.printStackTrace();
			}
		}
		return nProcRet;
	}

	/**
	 * Parses an envelope in the layout fnEncode writes and checks, in order, the version, the
	 * minimum length, the user-ID-plus-password hash, the key unwrap, the body decryption and the
	 * body hash. Each failure maps to its own code and leaves m_strPlainData empty.
	 */
	private int fnDecode( String strUserID , String strPasswd , String strCipherData )
	{
		int		nProcRet			= PROC_OK;
		int		nOffset				= 0;		// 암호문 처리 오프셋
		int		nEncryptSourceLen	= 0;		// 암호화된 전문 데이터 길이

		m_strPlainData			= "";
		m_strCipherDateTime			= "";
		m_strCipherIPAddress	= "";

		// 사용자ID, 패스워드 확인
		if( (strUserID.trim()).length() == 0 || (strUserID.trim()).length() > 127 || (strPasswd.trim()).length() == 0 )
			nProcRet = INPUT_DATA_ERR;
		else
		{
			strUserID   	= strUserID.trim();
			strPasswd   	= strPasswd.trim();

			byte[]  bDecData	= null;

			byte[]  bKeyData	= null;
			byte[]  bInitVector	= null;
			byte[]  bHashData	= null;

			try
			{
				// 1) 암호문 base64 디코딩
				byte[] bCipherData = base64Decode( strCipherData );

				// 버전확인
				if( bCipherData == null || checkCipherVersion( bCipherData ) != PROC_OK )
					nProcRet = DEC_DATA_ERR;
				else
				{
					int     nBCLength 	= bCipherData.length;
					// The user ID bytes are skipped, not compared; only their length from header
					// byte 2 is used to find the hashes.
					int     nUserIDLen	= bCipherData[ 2 ];

					// The envelope must be longer than 3 + ID length + 32 + 32 + 48, so at least
					// one ciphertext byte follows the sealed key; with an 8-byte ID that means
					// more than 123 bytes.
					nOffset		= CIPHER_HEADER_LEN + nUserIDLen;

					// 2) 헤더, 사용자ID, 해시 2개, 암호화된 키 이후에 전문 데이터가 있어야 함
					if( nBCLength <= CIPHER_HEADER_LEN + nUserIDLen + SHA256_DIGEST_VALUELEN + SHA256_DIGEST_VALUELEN + SECRET_KEY_CIPHER_LEN )
						nProcRet = DEC_DATA_ERR;
					else
					{
						// 전문 해시
						bHashData = new byte[ SHA256_DIGEST_VALUELEN ];
						for( int i = 0; i < SHA256_DIGEST_VALUELEN; i++ )
						{
							bHashData[ i ] = bCipherData[ nOffset ];
							nOffset++;
						}

						// 사용자ID + password 해시
						byte[] bIdPwdHash = new byte[ SHA256_DIGEST_VALUELEN ];
						for( int i = 0; i < SHA256_DIGEST_VALUELEN; i++ )
						{
							bIdPwdHash[ i ] = bCipherData[ nOffset ];
							nOffset++;
						}

						// 암호화된 키
						byte[] bKeyCipher = new byte[ SECRET_KEY_CIPHER_LEN ];
						for( int i = 0; i < SECRET_KEY_CIPHER_LEN; i++ )
						{
							bKeyCipher[ i ] = bCipherData[ nOffset ];
							nOffset++;
						}

						// 3) 사용자ID + password 해시 비교
						if( !compareHashValue( bIdPwdHash , getHashValue( strUserID + strPasswd ) ) )
							nProcRet = PWD_MISMATCH_ERR;
						else
						{
							// 4) 패스워드 해시의 해시를 2등분하여 앞부분은 암호화KEY, 뒷부분은 초기화백터로 사용
							bKeyData	= getHashValue( getHashValue( strPasswd) );
							byte[] bKeyTmp	= new byte[ AES128_CIPHER_KEYLEN ];		// AES128 암호화키
							bInitVector = new byte[ AES128_CIPHER_KEYLEN ];		// AES128 초기화 백터
							for( int i = 0; i < AES128_CIPHER_KEYLEN; i++ )
							{
								bKeyTmp		[ i ] = bKeyData[ i ];
								bInitVector	[ i ] = bKeyData[ AES128_CIPHER_KEYLEN + i ];
							}

							// 5) 전문 데이터 암호화 KEY 복호화
							bKeyData = getDecodeValue( bKeyTmp , bInitVector , bKeyCipher );

							// A wrong key usually shows up as a padding failure, which
							// getDecodeValue turns into null.
							if( bKeyData == null )
								nProcRet = DEC_DATA_ERR;
							else
							{
								// 나머지는 암호화된 전문 데이터
								nEncryptSourceLen	= nBCLength - nOffset;
								// Everything after the sealed key is the body ciphertext.
								byte[] bEncData	= new byte[ nEncryptSourceLen ];
								for( int i = 0; i < nEncryptSourceLen; i++ )
								{
									bEncData[ i ] = bCipherData[ nOffset ];
									nOffset++;
								}

								// 6) 복호화된 KEY 정보를 암호화키와 초기화 벡터로 나눔
								bKeyTmp			= new byte[ AES128_CIPHER_KEYLEN ];
								bInitVector		= new byte[ AES128_CIPHER_KEYLEN ];
								// The unwrapped 32-byte key splits into key and IV the same way
								// the random key was split in fnEncode.
								for( int i = 0; i < AES128_CIPHER_KEYLEN; i++ )
								{
									bKeyTmp		[ i ] = bKeyData[ i ];
									bInitVector	[ i ] = bKeyData[ AES128_CIPHER_KEYLEN + i ];
								}

								bDecData		= getDecodeValue( bKeyTmp , bInitVector , bEncData );

								// After decryption, the body hash must match the stored one, and
								// the text must have '^' at index 12 and index 28. The date is
								// then chars 0 to 11, the IP is chars 13 to 27 with its padding
								// kept, and the payload is everything from index 29.
								if( bDecData == null )
									nProcRet = DEC_PROC_ERR;
								else
								{
									// 7) 해시비교
									if( !compareHashValue( bHashData , getHashValue( bDecData ) ) )
										nProcRet = DEC_HASH_ERR;
									else
									{
										/*********************************************************************************
										 * 정상처리 후 데이터 Parsing
										 *  1> 전문데이터의 암호화 처리 시간(12byte) : yyMMddHHmmss
										 *  2> '^' 구분문자
										 *  3> 전문데이터를 암호화 처리한 서버의 IP주소(15byte) : x.x.x.x
										 *  4> '^' 구분문자
										 *  5> 처리된 전문 데이터
										 ********************************************************************************/
				
										String strSplitData = new String(bDecData , "euc-kr" );
				
										// 처리시간, 구분문자, 서버IP, 구분문자 확인
										if( bDecData.length  <	CIPHER_DATETIME_LEN + CIPHER_IPADDRESS_LEN		||
											strSplitData.charAt( CIPHER_DATETIME_LEN - 1 ) != '^' ||
											strSplitData.charAt( CIPHER_DATETIME_LEN + CIPHER_IPADDRESS_LEN - 1 ) != '^' )
											nProcRet = DEC_DATA_ERR;
										else
										{
											// 1. 전문데이터의 암호화 처리 시간 : yyMMddHHmmss
											m_strCipherDateTime		= strSplitData.substring( 0 , CIPHER_DATETIME_LEN - 1 );
				
											// 3. 전문데이터를 암호화 처리한 서버의 IP주소 : x.x.x.x
											m_strCipherIPAddress = strSplitData.substring( CIPHER_DATETIME_LEN , CIPHER_DATETIME_LEN + CIPHER_IPADDRESS_LEN - 1 );
				
											// 5. 처리된 전문 데이터
											m_strPlainData			= strSplitData.substring( CIPHER_DATETIME_LEN + CIPHER_IPADDRESS_LEN );
										}
									}
								}
							}
						}
					}
				}
			}
			catch( Exception e )
			{
				// Exceptions from Base64 decoding, array bounds on a truncated envelope or charset
				// conversion all become DEC_PROC_ERR.
				nProcRet = DEC_PROC_ERR;
				e.printStackTrace();
			}
		}
		return nProcRet;
	}


	// 입력문자열 SHA-256 해시 값 생성, 리턴값 = 32바이트
	private static byte[] getHashValue( String inputData ) throws Exception
	{
		// Strings are hashed as EUC-KR bytes, so text with non-ASCII characters must be encoded
		// the same way wherever its hash is compared.
		return getHashValue( inputData.getBytes("euc-kr") );
	}

	/**
	 * Returns the 32-byte SHA-256 digest, or null on any exception, such as a null input; a new
	 * MessageDigest on each call means no state is shared between calls.
	 */
	private static byte[] getHashValue( byte[] inputData )
	{
		boolean	bRetValue = true;
		byte[]	outputData = null;

		try
		{
			MessageDigest sDigest = MessageDigest.getInstance("SHA-256");
			sDigest.reset();
			sDigest.update(inputData);
			outputData = sDigest.digest();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			bRetValue = false;
		}

		if( bRetValue == true )
			return outputData;
		else
			return null;
	}

	// 해시 비교
	private static boolean compareHashValue( byte[] inputData1 , byte[] inputData2 )
	{
		// Returns false unless both arrays are exactly 32 bytes long, then stops at the first
		// differing byte.
		boolean	bCompRet = true;
		
		if( inputData1.length != SHA256_DIGEST_VALUELEN || inputData2.length != SHA256_DIGEST_VALUELEN )
			return false;
		else
		{
			for( int i = 0; i < SHA256_DIGEST_VALUELEN; i++ )
			{
				if( inputData1[ i ] != inputData2[ i ] )
				{
					bCompRet = false;
					break;
				}
			}
		}
		return bCompRet;
	}

	// 암호화 : 키, 초기화벡터, 암호화할 데이터
	private static byte[] getEncodeValue( byte[] lpKey , byte[] lpIV , byte[] lpInputData )
	{
		// AES-CBC with PKCS5 padding from the named provider; the output is the input length
		// rounded up to the next multiple of 16 and always grows, so 32 bytes in gives 48 out. Any
		// failure, such as an IV that is not 16 bytes long, yields null.
		boolean			bRetValue		= true;

		byte[]			outputData		= null;

		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec( lpKey, "AES" );

			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding", "SunJCE" );

			cipher.init( Cipher.ENCRYPT_MODE , skeySpec , new IvParameterSpec ( lpIV ) );

			outputData = cipher.doFinal( lpInputData );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			bRetValue = false;
		}

		if( bRetValue == true )
			return outputData;
		else
			return null;
	}

	// 복호화 : 키, 초기화벡터, 복호화할 데이터
	private static byte[] getDecodeValue( byte[] lpKey , byte[] lpIV , byte[] lpInputData )
	{
		// Mirror of getEncodeValue; a wrong key or corrupted ciphertext normally fails the padding
		// check and returns null.
		boolean 		bRetValue = true;

		byte[]			outputData			= null;

		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec( lpKey, "AES" );

			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding", "SunJCE" );

			cipher.init( Cipher.DECRYPT_MODE , skeySpec , new IvParameterSpec( lpIV ) );

			outputData = cipher.doFinal( lpInputData );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			bRetValue = false;
		}

		if( bRetValue == true )
			return outputData;
		else
			return null;
	}

	// 버전 확인
	private int checkCipherVersion( byte[] lpData )
	{
		// Returns PROC_OK only when the first two bytes equal the version constants; fnDecode maps
		// every other result to DEC_DATA_ERR.
		int		  nRet = CIPHER_VERSION_ERR;

		try
		{
			if( lpData == null || lpData.length < CIPHER_HEADER_LEN )
				nRet = CIPHER_VERSION_ERR;
			else
			{
				if( lpData[ 0 ] == CRYPT_VERSION_MAJOR && lpData[ 1 ] == CRYPT_VERSION_MINOR )
					nRet = PROC_OK;
				else
					nRet = CIPHER_VERSION_MISMATCH;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			nRet = CIPHER_VERSION_ERR;
		}
		return nRet;
	}

	// 로컬 IP 획득
	private static String getLocalIPAddr()
	{
		int i = 0;
		int n = 0;
		String strLipAddr = "";

		try
		{
			strLipAddr = InetAddress.getLocalHost().getHostAddress();
		}
		catch( Exception e )
		{
			strLipAddr = "UNKNOWN_ADDRESS";
		}
		n = CIPHER_IPADDRESS_LEN - strLipAddr.length() - 1; // 후위 padding 길이

		if( n > 0 )
		{
			for( i = 0; i < n; i++ )
			{
				strLipAddr = strLipAddr + " ";
			}
		}
		return strLipAddr.substring( 0 , 15 );	// IP를 15 byte로 설정함
	}

	// 숫자 인지 판별
	private static boolean checkNumber( String s )
	{
		// Returns true for an empty string, since the loop never runs; only ASCII digits count.
		int len = s.length();
		char c;

		for(int i = 0; i < len; i++)
		{
			c = s.charAt(i);
			if (c < '0' || c > '9') return false;
		}
		return true;
	}
}
