/*
 * Holds the shared date format and log file used by the logging code. It routes error and syslog
 * text into the MyLogger queue, rotates the log file under the same lock the writer uses, and
 * caches device driver instances by class name.
 */
package smile.util;

import com.smile.enterprise.cti.deviceDriver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public final class ResourceStore 
{
	public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH.mm.ss.SSS");
	public static File LOG_FILE = new File(System.getProperty("user.home"), "log.txt");
	
	private static Hashtable enterprisedrv = new Hashtable();
	private static Hashtable classLoaders = new Hashtable();

    /**
     * For any exception except NullPointerException, only the first stack frame starting with
     * "smile.", "com.smile." or "cubik." is appended, e.g. "msg java.io.IOException: x(at
     * smile.A.b(A.java:5))". For a NullPointerException every frame is appended on its own line.
     */
    public static void error(String str,Throwable ex) 
    {
        String emess = str+" "+ex.toString();
        StackTraceElement[] stacktrace = ex.getStackTrace();
        if(!(ex instanceof NullPointerException)) 
        {
            for(int i=0;i<stacktrace.length;i++) 
            {
                String s = stacktrace[i].toString();
                if(s.startsWith("smile.") || s.startsWith("com.smile.") || s.startsWith("cubik.")) 
                {
                    emess += "(at "+s+")";
                    break;
                }
            }
        } 
        else 
        {
            for(int i=0;i<stacktrace.length;i++) 
            {
            	emess += "\n"+stacktrace[i]; 
            }
        }
        error(emess);
    }
    
    
    public static void error(String str) 
    {
        toLog(str);
    }
    
    
    public static void dberror(String str) 
    {

    }
    
    
    public static void syslog(String str) 
    {
    	toLog(str);
    }

    
    public static void toLog(String filename, String str) 
    {
    }

    
    public static void toLog(String str)
    {
    	MyLogger.getInstance().toLog(str);
    }
    
    
	public static File getLog() 
	{
		File file = LOG_FILE;
		// The rotated name is the absolute log path plus "." plus the current milliseconds, so
		// each rotation gets a distinct file.
		File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis());
		// This is the lock MyLogger.sendToLog takes, so rotation cannot interleave with an append.
		synchronized(LOG_FILE) 
		{
			try 
			{
				// If rename fails the whole content is copied and the original deleted; a failed
				// copy keeps the original.
				if (file.renameTo(tmp) == false)
				{
					if (Utils.copyFile(file, tmp))
						file.delete();
					else
						tmp = null;
				}
			} 
			catch (Exception e) 
			{
				tmp = null;
			}
		}
		// This is null when the copy failed or an exception was thrown. Otherwise it is the
		// rotated file, and the next append recreates the log.
		return tmp;
	}
    public static void toLog(String filename, String str, boolean ts) 
    {
    }
    
    
    /**
     * Failures and non-driver classes return null and are not cached, so a later call with the
     * same name tries instantiation again.
     */
    public static deviceDriver getDeviceDriver(String name) 
    {
        Object drv = enterprisedrv.get(name);
        if(drv==null) 
        {
            try 
            {
                drv =  Class.forName(name).newInstance();
                if(drv instanceof com.smile.enterprise.cti.deviceDriver) 
                {
                    enterprisedrv.put(name,drv);
                } 
                else 
                {
                    drv = null;
                }
            } catch(Throwable t) 
            {
                drv = null;
            }
        }
        return (deviceDriver)drv;
    }
    
}
