/*
 * Platform hooks for the setup applet. run calls the applet's runApp with an action and turns any
 * Throwable into false. getAppDataDirectory reads the AppData entry from an exported registry key,
 * with user.home plus Application Data as fallback. onDestroy does nothing.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * dsSetup platform specific code
 */

public class dsSetupPlatform {


    /**
     * Catches Throwable, so both errors and exceptions from runApp are logged and reported as
     * false.
     */
    static public boolean run(dsSetupAppletImpl applet, String action) {
        boolean retVal = false;

        System.out.println("SUNJVM Permissions");

        try {
            retVal = applet.runApp(action);
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Performs the same lookup as dsSetupClientPlatform but always exports with reg.exe. The
     * fallback is assigned first, so every failure returns it.
     */
    public static String getAppDataDirectory()
    {
        String appData = "";
        String userHome = System.getProperty("user.home","");

        System.out.println("SUNJVM::getAppDataDirectory(): user.home: "+userHome);
        if( userHome==null || userHome.length() <= 1)
        {
            System.out.println("user.home not defined.");
        } else if( !userHome.endsWith(File.separator) )
        {
            userHome =  userHome + File.separator;
        }
        
        // Just assume that the appdata directory is well under user.home.
        appData =  userHome + "Application Data"; 
        
        // tmpdir is joined without adding a separator, so the file lands inside that directory
        // only when the property already ends in one.
        String registryPath = System.getProperty("java.io.tmpdir") + "registry.txt";
        try
        {
            File f = new File(registryPath);
            if(f.exists())
	        f.delete();
            
            Runtime rt = Runtime.getRuntime();
            String command = 
                "reg.exe EXPORT \"HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\"" +
                " \"" + registryPath + "\"";
                
            System.out.println(command);
            Process p = rt.exec(command);
            
            // Wait for p to end.
            int exitCode = p.waitFor();
            System.out.println("process returned " + exitCode);
                    
            // Read the dumped registry and parse the "AppData" entry;
            f = new File(registryPath);
            if(f.exists())
            {
                FileReader fis = new FileReader(f);
                BufferedReader br = new BufferedReader(fis);
                
                String line = null;
                while((line = br.readLine()) != null)
                {
                    // Make sure that we convert it to UTF-16.
                    line = new String(line.getBytes(), "UTF-16");
                    
                    int i;
                    if((i=line.indexOf("\"AppData\"="))!=-1)
                    {
                        // Keeps the text from two characters after the first '=' to two before the
                        // line end, then collapses doubled backslashes, e.g. C:\\Users becomes
                        // C:\Users.
                        appData = line.substring(line.indexOf("=")+2, line.length()-2);
                        while((i = appData.indexOf("\\\\")) != -1)
                            appData = removeCharAt(appData, i);
                            
                        System.err.println("AppData=" + appData);
                        break;
                    }
                }
                fis.close();
                br.close();
                f.delete();
            }else{
                System.err.println(registryPath+" not found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return appData;
    }
    
    /**
     * Returns s without the character at pos, which must lie between 0 and length-1.
     */
    public static String removeCharAt(String s, int pos) {
      return s.substring(0, pos) + s.substring(pos+1);
    }
    
    /**
     * Accepts any object and does nothing with it.
     */
    static public void onDestroy(Object o) {
    }
}
