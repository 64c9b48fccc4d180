package oracle.imaging.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class WildcardFilenameFilter
  implements FilenameFilter
{
    private Pattern pattern;

    /**
     * Converts a shell-style pattern to a regex that must match the whole name.
     */
    public WildcardFilenameFilter(String patternText)
    {
        // A null or blank pattern throws IllegalArgumentException.
        if (patternText == null || patternText.trim().length() == 0)
            throw new IllegalArgumentException();

        String newPattern = patternText;
        newPattern = newPattern.replaceAll("([\\\\\\[\\](){}+^$|])", "\\\\$1"); // Escape other regex metacharacters
        // Dots are escaped first so that the dots added for * and ? stay wildcards.
        newPattern = newPattern.replaceAll("\\.", "\\\\."); // Replace any "."s with the escaped form of them
        newPattern = newPattern.replaceAll("\\*", ".*"); // Replace any "*"s with the RegEx form of them
        // "?" becomes ".?", matching zero or one character, so "a?.txt" also accepts "a.txt".
        // Other regex characters are escaped above and match literally.
        newPattern = newPattern.replaceAll("\\?", ".?"); // Replace any "?"s with the RegEx form of them
        pattern = Pattern.compile(newPattern);
    }
    
    public boolean accept(File dir, String name)
    {
        return pattern.matcher(name).matches();
    }
}
