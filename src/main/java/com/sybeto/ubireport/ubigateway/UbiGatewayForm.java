/*
 * Returns a reader over one report form: a deflate-compressed component file and a plain form
 * file, joined behind any error text. getJrfFileInfo first reads the load type from
 * config.properties in the gateway folder, and runs the license check until it passes; while it
 * fails, each call returns only the license error. After a pass, charsets from config.properties
 * are used to convert both paths before the files are read. When loadtype is nonCache, those
 * charsets are reloaded on each call. All state is held in static fields shared by every caller.
 */
package com.sybeto.ubireport.ubigateway;

import com.sybeto.jdf.supporter.LicenseCheck;
import com.sybeto.jdf.util.StrUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Properties;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UbiGatewayForm {
	/**
	 * Set only by initialization; once true it stays true, so the license check and the path setup
	 * in getLoadType are skipped on later calls.
	 */
	private static boolean checkFlag = false;
	private static String baseCharset = "";
	private static String osCharset = "";
	private static String loadtype = "nonCache";
	/**
	 * Fixed by the first getLoadType call made while the check has not passed, so a later call
	 * with a different gateway folder keeps the earlier files.
	 */
	private static File property = null;
	private static File license = null;
	private static final int BUFFER_SIZE = 8192;


	/** (*****************************************************************************************){ */
	/** UbiReport Gateway 부분  < 보고서양식 Component HTML Source >[BEGIN]{ */
	/** (*****************************************************************************************){ */
	/**
	 * < 보고서양식 Component HTML Source > 가져오는 함수
	 * 
	 * @param cFolderName -
	 *            Component folder name
	 * @param jrf -
	 *            jrf file name
	 * @param gateway -
	 *            config.properties, License.xml이 있는 경로
	 * @return Reader추출된 보고서양식 Component HTML Source
	 */
	public static BufferedReader getJrfFileInfo(String cFolderName,
			String jrf, String gateway) {
		BufferedReader br = null;
		String result = "";
		String compPath = cFolderName; // 컴포넌트 패스
		String jrfPath = jrf;         // JRF 패스

		try {
			// Must run before initialization, because it sets the property and license files that
			// initialization and setProperty read.
			loadtype = getLoadType(gateway);
			if (!checkFlag)
				result = initialization();

			if (!checkFlag) {
				System.out.println(result);
				// On license failure the output is the error text alone, with no '#' separator and
				// no file contents.
				br = new BufferedReader(new StringReader(result));
			} else {
				// With nonCache, charsets are reread on every call; otherwise the values loaded by
				// initialization stay in use.
				if (loadtype.equalsIgnoreCase("nonCache"))
					setProperty();

				compPath = StrUtil.convertCharSet(compPath, baseCharset,
						osCharset);
				jrfPath = StrUtil.convertCharSet(jrfPath, baseCharset,
						osCharset);

				String compInfo = readFile(compPath, true, result); // zip
				String jrfInfo = readFile(jrfPath, false, result); // unzip

				// An empty read becomes ER0202 or ER0302 whether the file is missing, unreadable
				// or blank; makeErrorMsg keeps the first, so a component error hides a form error.
				if (compInfo.equals(""))
					result = makeErrorMsg(result, "ER0202#" + compPath + " File read error");
				if (jrfInfo.equals(""))
					result = makeErrorMsg(result, "ER0302#" + jrfPath + " File read error");

				if (!result.equals(""))
					System.out.println("UbiGateway : " + result);

				// With no error the text is "#<component>***delimiter***<form>". With a missing
				// component it is "ER0202#<path> File read error#***delimiter***<form>".
				br = new BufferedReader(new StringReader(result + "#" + compInfo + "***delimiter***" + jrfInfo));
			}
		} catch (Exception e) {
		}
		// Stays null if any step above throws, since the catch leaves it unset.
		return br;
	}

	private static String getLoadType(String gateway) {
		
		// Kept when the file cannot be read or has no loadtype key.
		String loadType = "nonCache";
		if (!checkFlag) {
			property = new File(gateway + "/./config.properties");
			license = new File(gateway + "/./License.xml");
		}
		try {
			Properties prop = new Properties();
			FileInputStream fs = new FileInputStream(property);
			prop.load(fs);
			fs.close();

			if (fs != null) {
				loadType = prop.getProperty("loadtype", loadType);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return loadType;
	}

	/**
	 * checkFlag, baseCharset, osCharset성정 중요한 초기화 부분
	 * @return 
	 *            ; ""성공 
	 *            ; errorMsg 실패
	 */
	public static String initialization() {
		// Runs before the license check, so charsets are loaded whatever the check's outcome.
		setProperty();
		String errMsg = "";
		String clientName = "";

		try {
			// hostName 라이센스 체크
			clientName = InetAddress.getLocalHost().getHostName();
			LicenseCheck licenseCheck = new LicenseCheck(clientName, license);
			checkFlag = licenseCheck.checkLicense();
			if (!checkFlag) {
				errMsg = licenseCheck.getErrorMsg();
			}
		} catch (Exception e) {
			// Any exception, including a failed host-name lookup, is reported as ER0106.
			errMsg = "ER0106#License file error";
			checkFlag = false;
		}

		return errMsg;
	} // AFFECT ; checkFlag, baseCharset, osCharset

	private static void setProperty() {
		// These defaults survive only when the file cannot be read; a readable file without
		// osCharset or baseCharset yields null, since getProperty is called there with no default.
		String osCS = "KSC5601";
		String baseCS = "KSC5601";
		String loadType = "nonCache";
		try {
			Properties prop = new Properties();
			FileInputStream fs = new FileInputStream(property);
			prop.load(fs);
			fs.close();

			if (fs != null) {
				osCS = prop.getProperty("osCharset");
				baseCS = prop.getProperty("baseCharset");
				loadType = prop.getProperty("loadtype", loadType);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		baseCharset = baseCS;
		osCharset = osCS;
		loadtype = loadType;
	}// AFFECT ; baseCharset, osCharset, loadtype

	/**
	 * Returns the trimmed file text, or "" when the file is missing or any read fails. Compressed
	 * files are read with a zlib Inflater, not gzip, and bytes are decoded with the platform
	 * default charset.
	 */
	private static String readFile(String fileName, boolean zip, String errMsg) {

        StringBuffer sb = new StringBuffer();
        String s = "";
        File f = new File(fileName);

        BufferedReader r = null;

        try {
            if (f.exists()) {
                if (zip) 
                    r = new BufferedReader(new InputStreamReader(new InflaterInputStream(new FileInputStream(f), new Inflater())));
                else
                    r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

                char[] buf = null;
                // Only the count returned by each read is appended, so a short final read adds no
                // stale characters.
                for (int read = 0; (read = r.read(buf = new char[BUFFER_SIZE], 0, BUFFER_SIZE)) != -1;)
                    sb.append(buf, 0, read);

                s = sb.toString().trim();

            } else {
                if (zip) 
                	errMsg = "ER0201#" + fileName + " File not Found";
                else
                	errMsg = "ER0301#" + fileName + " File not Found";
            }
        } catch (Exception ex) {
            s = "";
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e2) {
                }
            }
        }
        return s;
    }
	

	/**
	 * Keeps the first non-empty message: ("", "A") gives "A", ("A", "B") gives "A". A null first
	 * argument throws.
	 */
	public static String makeErrorMsg(String errMsg, String newErrMsg) {

		// 맨처음 에러메세지만 유지한다
		if (errMsg.equals(""))
			errMsg = newErrMsg;

		return errMsg;
	}

	/** }*****************************************************************************************) */
	/** UbiReport Gateway 부분  < 보고서양식 Component HTML Source >[END] } */
	/** }*****************************************************************************************) */

}
