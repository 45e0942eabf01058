package coldfusion.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files whose names match one of the globs of a pattern such as "*.txt|*.cfm" (* and ?, case ignored);
 * directories are all accepted when acceptDirs is set.
 */
public class ExtensionFilter implements FileFilter {
    private final Pattern pattern;
    private final boolean acceptDirs;

    public ExtensionFilter(String pattern, boolean acceptDirs) {
        StringBuilder re = new StringBuilder();
        // Each glob becomes one regex alternative, with spaces around it trimmed.
        for (String glob : pattern.split("\\|")) {
            if (re.length() > 0) {
                re.append('|');
            }
            for (char c : glob.trim().toCharArray()) {
                if (c == '*') {
                    re.append(".*");
                } else if (c == '?') {
                    re.append('.');
                } else {
                    // Quoting each literal char makes the "." in "*.txt" match only a dot.
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
        }
        this.pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
        this.acceptDirs = acceptDirs;
    }

    public boolean accept(File f) {
        if (acceptDirs && f.isDirectory()) {
            return true;
        }
        // matches() needs the whole name to match, so "*.txt" rejects "a.txt.bak".
        return pattern.matcher(f.getName()).matches();
    }
}
