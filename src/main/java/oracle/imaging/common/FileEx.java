package oracle.imaging.common;

import java.io.File;
import java.net.URI;

/**
 * A File whose String constructor first turns foreign separators into the platform separator. It
 * also offers static checks that classify a path string as Linux-style or Windows-style absolute.
 */
public class FileEx extends File {
    private static final long serialVersionUID = 1L;    
     
    // e.g. C:\directory, C:\directory\Facebook.png
    private static final String WIN_LOCAL_DRIVE_REGEX = "^[a-zA-Z]:\\\\[^\\\\].*";      
    // e.g. \\filepath\C$\fax\imaging\fldr, \\filepath\fax, \\filepath\Scan\job\jobs\txt, \\filepath\C$\fax\imaging\oracleBanner4.bmp
    private static final String WIN_UNC_REGEX = "^\\\\\\\\[^\\\\?]+\\\\[^\\\\]+\\\\[^\\\\]+.*";
    // e.g. \\?\UNC\filepath\Doc\data\computer\remote\part1\part3\file.txt 
    private static final String WIN_LONG_UNC_NETWORK_REGEX = "\\\\\\\\\\?\\\\([Uu][Nn][Cc])\\\\[^\\\\?]+\\\\[^\\\\]+\\\\[^\\\\]+.*";
    // e.g. \\?\C:\aa\bb\
    private static final String WIN_LONG_UNC_LOCAL_REGEX = "^\\\\\\\\\\?\\\\[A-Za-z]:\\\\[^\\\\?]+.*";
    
    // e.g. /tmp/dir/file.xml
    private static final String LINUX_PATH_REGEX = "^/[^/].*";    
     

    // the String is the file name without the path 
    public static boolean isFileNameOnly(String file) {        
     
        String filePath = switchPathToValidSeparator(file);          
        // Checks only for the platform separator after conversion, so a name like "a.txt" returns
        // true and "dir/a.txt" returns false.
        if (filePath.indexOf(separator) == -1) {
            return true;
        }
        return false; 
    }
         
    // the String contains a directory part
    public static boolean isDirectoryAndFile(String file) {
       return  !isFileNameOnly(file);          
    }
    
    
    // "/tmp/a.txt" is absolute path not relative one, only return true for relative one
    public static boolean isRelativePath(String path) {
        String pathname = switchPathToValidSeparator(path);
        // A path is relative when it matches none of the Linux or Windows absolute forms. The
        // regexes run on the converted string, so on Linux a Windows path has already had its
        // backslashes turned into '/'.
        if (!pathname.matches(LINUX_PATH_REGEX) && !pathname.matches(WIN_LOCAL_DRIVE_REGEX) &&
            !pathname.matches(WIN_UNC_REGEX) && !pathname.matches(WIN_LONG_UNC_NETWORK_REGEX)&&
            !pathname.matches(WIN_LONG_UNC_LOCAL_REGEX)   
           )
        {
            return true;
        }
        return false;
    }
    
    // return false for any relative path  
    public static boolean isAbsolutePath(String path) {
        return !isRelativePath(path);      
    }
    
    // switch from other separator like to correct platform one
    public static String switchPathToValidSeparator(String pathname) {
        String path = null;
        // If any platform separator is present, the string is returned unchanged, even when it
        // mixes both kinds. For example, on Linux "a/b\c" stays as it is.
        if (pathname.indexOf(separator) > -1) {
            path = pathname;
        }  
        else {
            char   wrongSeparator = File.separator.equals("/") ? '\\' : '/';
            path = pathname.replace(wrongSeparator, File.separatorChar);        
        }
        return path;  
    }

    public FileEx(URI uri) {
        super(uri);
    }

    public FileEx(File parent, String child) {
        super(parent, child);
    }

    public FileEx(String parent, String child) {
        super(parent, child);
    }

    public FileEx(String pathname) {
        // Only this constructor converts separators; the parent/child and URI forms pass their
        // arguments to File untouched.
        super(switchPathToValidSeparator(pathname));
    }
}
