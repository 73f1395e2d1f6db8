package smile.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Timer;
import java.util.UUID;

/**
 * Static helpers shared by the client core and its platform adapters.
 */
public final class Utils 
{
	private static final SecureRandom random = new SecureRandom();
	private static Timer timer;

	/**
	 * One timer for the short tasks of the client (debounced saves, retries); its thread is a
	 * daemon, so it never keeps the process alive.
	 */
	public static synchronized Timer getTimer() 
	{
		if (timer == null) 
		{
			timer = new Timer("Utils timer", true);
		}
		return timer;
	}

	/**
	 * Unique id led by the given time in hex, e.g. "18c2f1a0b3e-3f2a...".
	 */
	public static String generateGUID(long time) 
	{
		return Long.toHexString(time) + "-" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Canonical form of a phone number: "+" and digits when the number is international or a
	 * national number of at least 7 digits and the country code (digits, "+" optional) is known;
	 * otherwise the digits alone. A national trunk prefix "0" (or "8" for country code 7) is
	 * dropped. Anything holding other characters than digits, spaces, "+-().", such as service
	 * codes with '*' or '#' or user ids, is returned unchanged.
	 */
	public static String normalizePhoneNumber(String number, String countryCode) 
	{
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < number.length(); i++) 
		{
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') 
			{
				digits.append(c);
			} 
			else if (" -().".indexOf(c) == -1 && !(c == '+' && digits.length() == 0)) 
			{
				return number;
			}
		}
		String d = digits.toString();
		if (number.trim().startsWith("+")) 
		{
			return "+" + d;
		}
		if (d.startsWith("00")) 
		{
			return "+" + d.substring(2);
		}
		String cc = countryCode == null ? "" : countryCode.replace("+", "").trim();
		if (cc.length() == 0 || !cc.matches("[0-9]+") || d.length() < 7) 
		{
			return d;
		}
		if (d.startsWith(cc) && d.length() >= 11) 
		{
			return "+" + d;
		}
		if (d.startsWith("0") || (cc.equals("7") && d.startsWith("8") && d.length() == 11)) 
		{
			d = d.substring(1);
		}
		return "+" + cc + d;
	}

	/**
	 * Copies from to to, replacing it; false (and a log line) on failure.
	 */
	public static boolean copyFile(File from, File to) 
	{
		try 
		{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} 
		catch (Exception e) 
		{
			ResourceStore.error("copyFile " + from + " to " + to, e);
			return false;
		}
	}

	public static String encodeBase64String(byte[] data) 
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Random key of the given length in bits.
	 */
	public static byte[] generateCryptoKey(int bits) 
	{
		byte[] key = new byte[bits / 8];
		random.nextBytes(key);
		return key;
	}

	/**
	 * Random int from min to max, both included.
	 */
	public static int intRandom(int min, int max) 
	{
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Read, write and execute for everybody (used on a downloaded update).
	 */
	public static void setWindowsAllPermissions(File file) 
	{
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);
	}
}
