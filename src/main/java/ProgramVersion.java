/*
 * Holds the program's fixed version number, checks access keys and reports whether a newer release
 * is published. keyTest tries a key against the trial RSA parameters and then the paid ones;
 * rsaDecode unpacks mode, version fields and a number from the decoded value and, as side effects,
 * sets accessMode, salesNumber, currentStatus and the three message strings. For trial keys that
 * number is an expiration day count, which checkTrialDate compares with today and
 * saveExpirationDate can keep. The newer-version check reads a properties file once per loaded
 * class and caches the result in static fields that every instance shares.
 */
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

// Program version and evaluation copy control
public class ProgramVersion {
	/**
	 * Paid keys must match this major and minor exactly; the published newest version is compared
	 * against all three parts.
	 */
	private static final int majorVersion=3;
	private static final int minorVersion=0;
	private static final int subVersion=23;
	
	/**
	 * Set by rsaDecode to the low three bits of the decoded value; keyTest resets it to NULLMODE
	 * first.
	 */
	private int accessMode=ProgramModes.NULLMODE;

	/**
	 * Paid and Penn keys whose decoded number lies outside 0 to this value are reported as bad.
	 */
	private static final int MAXSALESNUMBER=10000;
	/**
	 * Accepted bounds for a trial expiration, counted in whole days since the epoch.
	 */
	private static final int SMALLESTDATE=12500;
	private static final int LARGESTDATE=30000;
	/**
	 * For trial keys this field carries the expiration day count, not a sales number.
	 */
	private int salesNumber=-1;
	/**
	 * Zero means nothing is saved; a positive value overrides salesNumber in checkTrialDate.
	 */
	private long savedExpirationDate=0;
	
	/**
	 * Milliseconds per day, used to convert between epoch milliseconds and day counts.
	 */
	private static final long DAY=24*60*60*1000;
	// trial cases
	private static final int FIRST_TIME_RUNNING=0;
	private static final int TRIAL_PERIOD=1;
	private static final int TRIAL_EXPIRED=2;
	private static final int LEGAL_CODE=3;
	private static final int CODE_EXPIRED=4;
	
	public String messageThree=null;
	public String messageFour=null;
	public String messageFive=null;
		
	/**
	 * Takes one of the five case constants above, as a side effect of key tests; makeCopy carries
	 * it over.
	 */
	private int currentStatus=FIRST_TIME_RUNNING;
	// rsa encoding of 12345
	private static final BigInteger trialNKey=new BigInteger("106594868863188041305692260345701082939");
	private static final BigInteger trialEKey=new BigInteger("65537");
	// trial signing exponent placeholder
	private static final BigInteger trialDKey=new BigInteger("0");
	private static final String trialAppend="12345";
	/**
	 * Static, so the website is queried at most once, whichever instance asks.
	 */
	private static boolean haveWeReadWebsite=false;
	private static boolean isNewestVersionAccessible=true;
	private static int newestMajorVersion=-1;
	private static int newestMinorVersion=-1;
	private static String newestComment=null;
	private static int newestSubVersion=-1;
	private static final String MAJOR="Major";
    private static final String MINOR="Minor";
    private static final String SUB="Sub";
    private static final String MINUSONE="-1";
    private static final String COMMENT="Comment";
    private static final String NULLCOMMENT=null;

	public ProgramVersion() {	
	}
	// information
	public static int getMajorVersion() {
		return majorVersion;
	}
	public static int getMinorVersion() {
		return minorVersion;
	}
	public static int getSubVersion() {
		return subVersion;
	}
	public static String getProgramName() {
		return "Datasqueeze "+getVersionName();
	}
	public static String getVersionName() {
		return majorVersion+"."+minorVersion+"."+subVersion;
	}
	public static String getNewestVersionName() {
		return newestMajorVersion+"."+newestMinorVersion+"."+newestSubVersion;
	}
	public static String getCopyrightString() {
		return "Copyright 2004-2023 Alex Q. Sample";
	}
	
	// test a key
	public int keyTest(String accessKey) {
		// test a newly-entered key
		salesNumber=-1;
		// Both fields are reset so that a rejected key leaves no trace of an earlier key's mode or
		// number.
		accessMode=ProgramModes.NULLMODE;
		if (accessKey==null) {
			currentStatus=FIRST_TIME_RUNNING;
			return ProgramModes.NO_KEY;
		}
		currentStatus=FIRST_TIME_RUNNING;
		// test a good key
		BigInteger nkey=new BigInteger("185439466855757869392778015301793397067");
		BigInteger ekey=new BigInteger("65537");
		
		String nines="99999";
		// Only TRIAL_KEY_GOOD stops here; an expired or invalid trial result falls through, and
		// the paid decode's result is returned unchanged, overwriting state set by the trial
		// attempt.
		if (rsaDecode(trialNKey,trialEKey,trialAppend,accessKey)==ProgramModes.TRIAL_KEY_GOOD)
			return ProgramModes.TRIAL_KEY_GOOD;
		// return whether a valid key or not rather decrypted
		return rsaDecode(nkey,ekey,nines,accessKey);
	}	
	/**
	 * Reads accessKey as hexadecimal and raises it to ekey modulo nkey. The last occurrence of
	 * appendString in the decimal result must start after index zero. The digits before it are
	 * parsed as a long whose low 16 bits become firstPlain and whose next 16 bits become
	 * secondPlain.
	 */
	private int rsaDecode(BigInteger nkey,BigInteger ekey,String appendString,String accessKey) {
		// do the RSA decoding and extract key components
	
		messageThree=null;
		messageFour=null;
		messageFive=null;
		int firstPlain=0;
		int secondPlain=0;
		try {
			// Non-hex or empty input throws NumberFormatException, caught below as INVALID_KEY; a
			// null key never gets here because keyTest returns NO_KEY first.
			BigInteger encodedValue=new BigInteger(accessKey,16);
			BigInteger decodedValue=encodedValue.modPow(ekey,nkey);
			String decodedString=decodedValue.toString();
			int nineIndex=decodedString.lastIndexOf(appendString);
			String strippedString=decodedString;
			if (nineIndex>0) {
				strippedString=decodedString.substring(0, nineIndex);
				// Digit strings too long for a long also throw NumberFormatException.
				long lkey=Long.parseLong(strippedString);
				firstPlain=(int)(lkey&0xFFFF);
				secondPlain=(int)((lkey>>16)&0xffff);
			}
			else {
				return ProgramModes.INVALID_KEY;
			}
		}
		// invalid string to convert
		catch (NumberFormatException e) {
			return ProgramModes.INVALID_KEY;
		}
		// invalid length
		catch (StringIndexOutOfBoundsException e) {
			return ProgramModes.INVALID_KEY;
		}
		// extract pieces
		int sub=(firstPlain>>3)&0xf;
		int minor=(firstPlain>>7)&0xf;
		int major=(firstPlain>>11)&0xf;
		int checkBits=(firstPlain>>15)&0xffff;
		// Assigned for every mode, so checkTrialDate can read a trial key's day count from here.
		salesNumber=secondPlain;
		accessMode=firstPlain&0x7;

		if (checkBits!=0) {
			return ProgramModes.INVALID_KEY;
		}
		if (accessMode<0 || accessMode>ProgramModes.MAXIMUMMODE) {
			return ProgramModes.INVALID_KEY;
		}
		switch (accessMode) {
		case ProgramModes.DEMOMODE:
		case ProgramModes.BETAMODE:
			// obsolete key modes
			currentStatus=CODE_EXPIRED;
			return ProgramModes.OBSOLETE_KEY;
		case ProgramModes.TRIALMODE:
			if (!checkTrialDate()) {
				// expired
				currentStatus=TRIAL_EXPIRED;
				return ProgramModes.TRIAL_KEY_BAD;
			}
			else {
				// date good
				currentStatus=TRIAL_PERIOD;
				return ProgramModes.TRIAL_KEY_GOOD;
			}
		case ProgramModes.PENNMODE:
		case ProgramModes.PAIDMODE:
			// The number is checked before the version, so an out-of-range number is reported as a
			// bad key even when the version also differs.
			if (salesNumber<0 || salesNumber>MAXSALESNUMBER) {
				if (accessMode==ProgramModes.PENNMODE) {
					return ProgramModes.PENN_KEY_BAD;
				}
				else {
					return ProgramModes.PAID_KEY_BAD;
				}
			}
			// All three comparisons are evaluated with |, and any nonzero sub field counts as a
			// mismatch.
			if ((major!=majorVersion)|(minor!=minorVersion)
					|(sub!=0)) {
				// An older major, or the same major with an older minor, is reported obsolete with
				// explanatory messages; a newer version falls through to INVALID_KEY.
				if (major<majorVersion||(major==majorVersion&&minor<minorVersion)) {
					currentStatus=CODE_EXPIRED;
					messageThree="You have a valid key for Datasqueze "+major+"."+minor;
					String freeUpgradeVersionsStart=" is a free upgrade ";
					String freeUpgradeVersionsOnly="only ";
					String freeUpgradeVersionsEnd="for paid users of versions 3.0 and above";
					String versionString="Version 3.0";

					if (major>=3) {
						// minor will be less
						messageFour=versionString+freeUpgradeVersionsStart+freeUpgradeVersionsEnd;
						messageFive="However, you must request an updated key from keys@vendor.example ";
					}
					else {
						messageFour=versionString+freeUpgradeVersionsStart+freeUpgradeVersionsOnly+freeUpgradeVersionsEnd;
					}
					return ProgramModes.OBSOLETE_KEY;
				}
				return ProgramModes.INVALID_KEY;
			}
			// Reached only when major and minor match exactly and sub is zero.
			currentStatus=LEGAL_CODE;
			if (accessMode==ProgramModes.PENNMODE)
				return ProgramModes.PENN_KEY_GOOD;
			else 
				return ProgramModes.PAID_KEY_GOOD;
		default:
			return ProgramModes.INVALID_KEY;
		}

	}
	/**
	 * Takes the saved expiration if there is one, otherwise the day count in salesNumber. That
	 * count must lie within SMALLESTDATE to LARGESTDATE and must not be before today's day count,
	 * so a key expiring today still passes.
	 */
	private boolean checkTrialDate() {
		// see if valid
		long expirationDate=0;
		if (savedExpirationDate>0)
			expirationDate=savedExpirationDate;
		else
			expirationDate=salesNumber;
		// check date
		if (expirationDate<SMALLESTDATE||expirationDate>LARGESTDATE) {
			return false;
		}
	    // Integer division gives whole days since the epoch, the same unit getTimedAccessKey uses.
	    long currentLongTime=Calendar.getInstance().getTime().getTime()/DAY;
	    if (expirationDate<currentLongTime) {
	    	return false;
	    }
	    else {
	    	// valid date
	    	return true;
	    }
	}
	/**
	 * Multiplies the saved day count back into milliseconds and formats it with the default
	 * locale's date style.
	 */
	public String getExpirationDate() {
		Date expirationTime=Calendar.getInstance().getTime();
		expirationTime.setTime(savedExpirationDate*DAY);
		return DateFormat.getDateInstance().format(expirationTime);
	}
	/**
	 * Builds a trial key in the form rsaDecode unpacks: the expiration day count shifted left 16
	 * bits plus firstPlain, written in decimal with trialAppend added, raised to trialDKey modulo
	 * trialNKey and returned in hex.
	 */
	public String getTimedAccessKey() {
		long expirationDate=0;
		if (savedExpirationDate>0) {
			expirationDate=savedExpirationDate*DAY;
		}
		else {
			// With nothing saved, expiry is ten and a half days from now, cut down to whole days
			// below.
			expirationDate=Calendar.getInstance().getTime().getTime()
			+10*DAY+DAY/2;
		}
		int expirationDay=(int)(expirationDate/DAY);
		
		int firstPlain=ProgramModes.TRIALMODE;
		
		int majorVersionBits=0<<11;
		int minorVersionBits=0<<7;
		firstPlain=firstPlain|majorVersionBits|minorVersionBits;
		// Mode bits hold TRIALMODE and the major field holds 3, so firstPlain is 4|6144=6148; the
		// zero shifts above add nothing.
		firstPlain=firstPlain|(3<<11);
		long lkey=expirationDay;
		lkey=(lkey<<16)+firstPlain;
		
		BigInteger decodedValue=new BigInteger(Long.valueOf(lkey).toString()
				+trialAppend);
		BigInteger encodedValue=decodedValue.modPow(trialDKey, trialNKey);
		
		return encodedValue.toString(16);
	
	}
	// get copy of object 
	public ProgramVersion makeCopy() {
		// Copies the four key-derived fields; the public message strings are not copied, and the
		// static version data stays shared.
		ProgramVersion pv=new ProgramVersion();
		pv.setAccessMode(this.accessMode);
		pv.setSalesNumber(this.salesNumber);
		pv.setSavedExpirationDate(savedExpirationDate);
		pv.setCurrentStatus(this.currentStatus);
		return pv;
	}

	public int getAccessMode() {
		return accessMode;
	}
	public void setAccessMode(int am) {
		accessMode=am;
	}
	public void setSalesNumber(int sn) {
		salesNumber=sn;
	}
	public void setSavedExpirationDate(long sed) {
		savedExpirationDate=sed;
	}
	// from saved data, set expiration
	public void saveExpirationDate() {
		// For a trial key salesNumber holds the expiration day, so this stores it for later
		// checkTrialDate calls.
		setSavedExpirationDate(salesNumber);
	}
	public void setCurrentStatus(int cs) {
		currentStatus=cs;
	}

	// tell if newer version exists
	public boolean testNewerVersionExists() {
		// Only the first call fetches; later calls reuse the static results.
		getCurrentVersionFromWebsite();
		// A failed or incomplete fetch leaves -1 values, and any negative part means no newer
		// version is reported.
		if (newestMajorVersion>=0 && newestMinorVersion>=0 && newestSubVersion>=0) {
			if (newestMajorVersion>majorVersion) 
				return true;
			// Compares major, then minor, then sub; a published 3.0.24 against 3.0.23 returns true
			// at the sub test.
			if (newestMajorVersion==majorVersion &&
					newestMinorVersion>minorVersion)
				return true;
			if (newestMajorVersion==majorVersion &&
					newestMinorVersion==minorVersion &&
					newestSubVersion>subVersion)
				return true;
			return false;
		}
		else 
			return false;
	}	
	// tell if the website can be accessed
	public boolean getIsNewestVersionAccessible() {
		return isNewestVersionAccessible;
	}
	public String getNewestComment() {
		return newestComment;
	}
	// read the current version and comment from the website
	private void getCurrentVersionFromWebsite() {
		if (haveWeReadWebsite)
			return;
		// The flag is set before fetching, so a failure is cached too and never retried.
		haveWeReadWebsite=true;
		isNewestVersionAccessible=true;
		try {
			// The sq.versionUrl system property replaces the built-in address.
			URL website=(new URI(System.getProperty("sq.versionUrl", "https://www.sample-lab.example/datasqueeze/version.txt")))
					.toURL();
			Properties versionProperties=new Properties();
			// try-with-resources closes the stream even when load throws.
			try (InputStream versionStream=website.openStream()) {
				versionProperties.load(versionStream);
			}
			// Missing keys default to -1; Integer.decode also accepts hex and octal prefixes.
			newestMajorVersion=Integer.decode(
					versionProperties.getProperty(MAJOR,MINUSONE));
			newestMinorVersion=Integer.decode(
					versionProperties.getProperty(MINOR, MINUSONE));
			newestSubVersion=Integer.decode(
					versionProperties.getProperty(SUB,MINUSONE));
			newestComment=versionProperties.getProperty(COMMENT, NULLCOMMENT);

		}
		catch (Exception e) {
			// Any failure, including a malformed number, resets every value and marks the site as
			// not accessible.
			newestMajorVersion=-1;
			newestMinorVersion=-1;
			newestSubVersion=-1;
			isNewestVersionAccessible=false;
			newestComment=null;
		}
	}
}
