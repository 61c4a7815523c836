/*
 * Builds a bin checker from a text file whose first line is a header and whose later lines each
 * hold one integer bin. Processor and market come from the dot-separated file name, and the bins
 * become bits in one BitSet. A checker is returned only when at least one bin was set; any failure
 * to open or read the file is logged and yields null.
 */
package com.valrefen.poilib.dcc;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.BitSet;

public final class FexcoBinFileParser
{
    private static final String UNKNOWN_STR = "UNKNOWN";
    private static final int BIN_CEILING = 1000000;

    public static FexcoBinChecker parse(File file)
    {
        return parse(file, null);
    }

    public static FexcoBinChecker parse(File file, Logger log)
    {
        // Use a shim if logger is null.
        if(log == null)
        {
            log = new LogShim(log);
        }

        log.i(String.format("Parsing DCC Bin File: %s", file.getName()));
        String processor;
        String market;
        // Extract the file information if available.
        String[] fileDetails = file.getName().split("\\.");
        if(fileDetails.length < 3)
        {
            processor = UNKNOWN_STR;
            market = UNKNOWN_STR;
        }
        else {
            processor = fileDetails[0];
            market = fileDetails[2];
        }

        // Presizing to one million bits covers every six-digit bin; larger values still fit
        // because a BitSet grows.
        final BitSet values = new BitSet(BIN_CEILING);
        try(BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            // Ignore the first header line.
            String line = br.readLine();

            if(line == null)
            {
                // This is caught by the handler below, so an empty file is logged and returns null
                // instead of throwing to the caller.
                throw new IllegalStateException("Cannot parse empty DCC bin file!");
            }

            while (line != null) {
                line = br.readLine();
                try
                {
                    // Non-numeric lines are logged and skipped, but a negative number makes
                    // BitSet.set throw, and the outer handler then abandons the whole file.
                    values.set(Integer.parseInt(line));
                }catch(NumberFormatException nfe)
                {
                    log.i("Skipping line in bin file: " + line);
                }
            }
        }
        catch(Exception e)
        {
            log.e("Failed to parse bins from Fexco DCC file!", e);
            return null;
        }

        // A file holding only a header or only skipped lines yields null, so callers never receive
        // a checker with no bins.
        if(values.isEmpty())
        {
            log.e("Failed to parse any bins from Fexco DCC file!");
            return null;
        }

        return new FexcoBinChecker(processor, market, values);
    }
}
