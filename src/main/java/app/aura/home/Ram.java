/*
 * Finds which packages use the most memory by reading the activity service's process dump line by
 * line through Reports.read, whose callback here always returns true so the whole dump is read.
 * Each process header names a package and the lastPss line after it gives that process's memory.
 * Amounts from several processes of one package are summed, then sorted largest first; if the dump
 * cannot be read, the map stays empty and so does the list.
 */
package app.aura.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Apps using most memory right now. */
final class Ram {

    static final class Use {
        final String pkg;
        final long kb;

        Use(String pkg, long kb) {
            this.pkg = pkg;
            this.kb = kb;
        }
    }

    /**
     * Group 1 is the package part of the process name; a ":suffix" naming a subprocess is dropped,
     * so such processes count toward their package.
     */
    private static final Pattern PROC = Pattern.compile("ProcessRecord\\{\\w+ \\d+:([\\w.]+)(?::[\\w.]+)?/");
    private static final Pattern PSS = Pattern.compile("^\\s*lastPss=([\\d.]+)(KB|MB|GB)");

    private Ram() {
    }

    /** Heaviest first, in kB. Empty list if there is no permission or no dump. */
    static List<Use> heaviest(Context c) {
        final Map<String, Long> acc = new HashMap<String, Long>();
        final String[] proc = new String[1];
        Reports.read("activity", new String[]{"processes"}, new Reports.Line() {
            @Override
            public boolean take(String line) {
                Matcher m = PROC.matcher(line);
                if (m.find()) {
                    proc[0] = m.group(1);
                    return true;
                }
                // Lines before any header, or after a header's size was already taken, are
                // skipped.
                if (proc[0] == null) {
                    return true;
                }
                m = PSS.matcher(line);
                if (m.find()) {
                    double value = Double.parseDouble(m.group(1));
                    if ("GB".equals(m.group(2))) {
                        // Converts to kB, so "lastPss=1.5MB" gives 1536.
                        value *= 1024 * 1024;
                    } else if ("MB".equals(m.group(2))) {
                        value *= 1024;
                    }
                    long kb = Math.round(value);
                    Long prev = acc.get(proc[0]);
                    // Several processes per package
                    acc.put(proc[0], (prev == null ? 0 : prev) + kb);
                    // Only the first lastPss after each header counts.
                    proc[0] = null;
                }
                return true;
            }
        });
        List<Use> out = new ArrayList<Use>();
        for (Map.Entry<String, Long> e : acc.entrySet()) {
            out.add(new Use(e.getKey(), e.getValue()));
        }
        Collections.sort(out, new Comparator<Use>() {
            @Override
            public int compare(Use a, Use b) {
                // The reversed arguments sort descending; equal sizes keep no set order because
                // the map has none.
                return Long.compare(b.kb, a.kb);
            }
        });
        return out;
    }
}
