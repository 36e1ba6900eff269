import java.util.Vector;

/**
 * Generate string variations from a wildcard containing template string.
 * 
 * The sequences (*0), (*A) and (*a) in the template are replaced by the 
 * values of numeric, upper case and lower case letter ranges, and every 
 * combination of values yields one variation.
 */
public final class TemplateExpander
{
        
    /** Zero padding width derived from the numeric ranges.  */
    private static int digitWidth;
    
    /**
     * Return total count of values in all ranges.
     * @param ranges Vector of ranges to count values for.
     * @return Total count of values in all ranges.
     */
    private static int countValues(Vector ranges)
    {
        int index;
        int total = 0;
        for (index = 0; index < ranges.size(); index++)
        {
            int[] range = (int[]) ranges.elementAt(index);
            // Ends are inclusive, so 10-12 contributes 3. parseRanges has merged any overlaps.
            total += (range[1] - range[0] + 1);
        }
        return total;
    }
    
    /**
     * Expand the single string plus multiple chained range counters.
     * @param tokens RangeCounter objects, plus pattern strings for all expanded ranges.
     * @param currPipe Range counter sequence being processed.
     * @param generated String array for storing expanded strings.
     * @param startIndex First index of the generated string array.
     * @return Next free index of the generated string array.
     */
    private static int expandTemplate(Object[] tokens, RangeCounter currPipe, String[] generated, int startIndex)
    {
        
        int index = startIndex;
        if (currPipe != null)
        {
            // Can't turn until all the following ranges have been 
            // fully rotated.
            if (currPipe.next != null)
            {
                index = expandTemplate(tokens, currPipe.next, generated, index);
            }
            
            // Generate a string for each remaining value in this range.
            while (currPipe.hasNext()) 
            {
                
                // Reset all the pipes AFTER our current one.
                RangeCounter pipe = currPipe.next;
                while (pipe != null)
                {
                    // Inner counters restart at their first value for every new value of this one,
                    // like the digits of an odometer.
                    pipe.reset();
                    pipe = pipe.next;
                }
                
                // Increment our current range counter sequence.
                currPipe.nextValue();
                // joinParts reads every counter's current value: this counter's new value and the
                // inner counters' first values.
                String baseName = joinParts(tokens);
                generated[index++] = baseName;
                
                // The following ranges are expanded for each value 
                // of this one.
                if (currPipe.next != null)
                {
                    // The recursion fills the variants in which only the inner counters move and
                    // returns the next free slot.
                    index = expandTemplate(tokens, currPipe.next, generated, index);
                }
            }
        } 
        return index;
    }
    
    /**
     * Generate a string from a sequence of string and range counter tokens.
     * @param tokens Tokens to generate string from.
     * @return String generated from the tokens.
     */
    private static String joinParts(Object[] tokens)
    {
        // The capacity is only a size hint.
        StringBuffer s = new StringBuffer(tokens.length * 20);
        for (int index = 0; index < tokens.length; index++)
        {
            // A RangeCounter contributes its current value and a String its own text.
            s.append(tokens[index].toString());
        }
        return s.toString();
    }
    
    /**
     * Find all the occurrences of a substring in a source string 
     * and return their indexes.
     * @param sourceString String to search in.
     * @param searchString String to find occurrences of.
     * @return Vector of string indexes.
     */
    private static Vector indexesOf(String sourceString, String searchString)
    {
        int index = 0;
        int pos;
        Vector v = new Vector();
        int sourceStringLen = sourceString.length();
        int searchStringLen = searchString.length();
        while (index < sourceStringLen)
        {
            pos = sourceString.indexOf(searchString, index);
            if (pos == -1)
            {
                break;
            } 
            v.addElement(new Integer(pos));
            // The search resumes after each match, so matches never overlap: "(*0)(*0)" yields 0
            // and 4.
            index = pos + searchStringLen;
        }
        return v;
    }
    
    /**
     * Parse a range list and return a vector of range pairs.
     * @param ranges Comma separated list of dash separated ranges.
     * @param alpha True for alphabetic character range, false for numeric digit range.
     * @return Vector of range arrays holding start and end value.
     */
    private static Vector parseRanges(String ranges, boolean alpha)
    {
        String[] componentRanges = TextUtils.splitOn(ranges, 0, ',');
        Vector cellRanges = new Vector();
        if (componentRanges != null && componentRanges.length > 0)
        {
            for (int index = 0; index < componentRanges.length; index++) 
            {
                String cellRange = componentRanges[index].trim();
                String[] cellPairs = TextUtils.splitOn(cellRange, 0, '-');
                // Parts that do not split into exactly two non-empty sides are dropped without
                // notice.
                if (cellPairs != null && cellPairs.length == 2 && 
                        TextUtils.isNotEmpty(cellPairs[0]) && TextUtils.isNotEmpty(cellPairs[1]))
                {
                    int start;
                    int end;
                    if (alpha)
                    {
                        // Only the first character after upper-casing counts, so "a-c" and "A-C"
                        // give the same range.
                        start = cellPairs[0].toUpperCase().charAt(0);
                        end = cellPairs[1].toUpperCase().charAt(0);
                    }
                    else
                    {
                        digitWidth = Browser.minInt("0000000000".length(), Math.max(digitWidth, Math.max(cellPairs[0].length(), cellPairs[1].length())));
                        start = TextUtils.parseIntOrMinusOne(cellPairs[0]);
                        end = TextUtils.parseIntOrMinusOne(cellPairs[1]);
                    }
                    // Reversed pairs are swapped, so 5-2 becomes 2..5.
                    if (start > end)
                    {
                        final int swap = start;
                        start = end;
                        end = swap;
                    }
                    // Kept ascending with overlaps merged, as RangeCounter and countValues expect: 7-8,1-2 gives 1, 2, 7, 8.
                    int at = 0;
                    while (at < cellRanges.size())
                    {
                        int[] other = (int[]) cellRanges.elementAt(at);
                        if (other[1] < start) { at++; continue; }
                        if (other[0] > end) break;
                        start = Math.min(start, other[0]);
                        end = Math.max(end, other[1]);
                        cellRanges.removeElementAt(at);
                    }
                    cellRanges.insertElementAt(new int[]{start, end}, at);
                }
            }
        }    
        return cellRanges;
    }
    
    /**
     * Generate string variations of the specified template string.
     * 
     * @param template Input template to base the variations on. Must contain at least one of the sequences (*0), (*A) or (*a).
     * @param ranges Numeric ranges substituted for (*0). Comma separated dash ranges like 10-12,22-33.
     * @param cells Letter ranges substituted for (*A) and (*a). Comma separated dash ranges like A-C.
     * @param padded Whether numeric values are padded with zeroes.
     * @return Array of string variations, or null if failure.
     */
    public static String[] generateVariants(String template, String ranges, String cells, boolean padded)
    {
        
        if (TextUtils.isEmpty(template))
        {
            Browser.showMessage(null, Browser.text(886), 1);
            return null;
        }
        
        // Search for and capture the various substitution sequences used.
        Vector pageExtSubIndexes = indexesOf(template, "(*0)");
        Vector cellRowSubIndexes = indexesOf(template, "(*A)");
        Vector cellColSubIndexes = indexesOf(template, "(*a)");
        int pageExtSubCount = pageExtSubIndexes.size();
        int cellRowSubCount = cellRowSubIndexes.size();
        int cellColSubCount = cellColSubIndexes.size();
        boolean hasPageExt = pageExtSubCount > 0;
        boolean hasCellRow = cellRowSubCount > 0;
        boolean hasCellCol = cellColSubCount > 0;
        
        // Bail out if no substitutions at all.
        if (!hasPageExt && !hasCellRow && !hasCellCol)
        {
            Browser.showMessage(null, Browser.text(886), 1);
            return null;
        }
        
        // Reset the digit width.
        digitWidth = 0;
        
        // Parse the range values and count the values they contain.
        final Vector pageExtRanges = parseRanges(ranges, false);
        int pageExtCount = countValues(pageExtRanges);
        final Vector cellRanges = parseRanges(cells, true);
        int cellRangeCount = countValues(cellRanges);
        
        // Validate the ranges.
        if ((hasPageExt && pageExtRanges.isEmpty()) ||
                ((hasCellRow || hasCellCol) && cellRanges.isEmpty()))
        {
            Browser.showMessage(null, Browser.text(888), 1);
            return null;
        }
        
        int startIndex = 0;
        int endIndex = 0;
        Object[] tokens;
        
        // Form tokens for variable range space from all individual 
        // substitution sequences found in the template string.
        RangeCounter lastPipe = null;
        RangeCounter currPipe = null;
        Vector tempTokens = new Vector();
        int len = template.length();
        
        // Padding width for numeric values, or -1 for none.
        int padWidth;
        if (padded)
        {
            // Read after parseRanges, so the width reflects the numeric ranges just parsed.
            padWidth = digitWidth;
        } 
        else 
        {
            padWidth = -1;
        }
        
        // Split the template into text and range counter tokens, 
        // chaining the range counters in order.
        while (startIndex < len)
        {
            int pageIndex = template.indexOf("(*0)", startIndex);
            int bigColIndex = template.indexOf("(*A)", startIndex);
            int littleColIndex = template.indexOf("(*a)", startIndex);
            currPipe = null;
            
            // Check if numeric sequence is lowest index.
            int minIndex = len;
            // Each pass takes whichever sequence comes first. Only one of the three tests can
            // hold, because found indexes differ.
            if ((pageIndex != -1) && (bigColIndex == -1 || (bigColIndex != -1 && pageIndex < bigColIndex)) &&
                    (littleColIndex == -1 || (littleColIndex != -1 && pageIndex < littleColIndex)))
            {
                currPipe = new RangeCounter(pageExtRanges, padWidth, false, false);
                minIndex = pageIndex;
            }
            
            // Check if big cell column is lowest index.
            if ((bigColIndex != -1) && (pageIndex == -1 || (pageIndex != -1 && bigColIndex < pageIndex)) &&
                    (littleColIndex == -1 || (littleColIndex != -1 && bigColIndex < littleColIndex)))
            {
                currPipe = new RangeCounter(cellRanges, padWidth, true, false);
                minIndex = bigColIndex;
            }
            
            // Check if small cell column is lowest index.
            if ((littleColIndex != -1) && (pageIndex == -1 || (pageIndex != -1 && littleColIndex < pageIndex)) &&
                    (bigColIndex == -1 || (bigColIndex != -1 && littleColIndex < bigColIndex)))
            {
                currPipe = new RangeCounter(cellRanges, padWidth, true, true);
                minIndex = littleColIndex;
            }
            
            // Record the text up to the nearest substitution sequence.
            endIndex = minIndex;
            if (startIndex != endIndex)
            {
                tempTokens.addElement(template.substring(startIndex, endIndex));
            }
            
            // Record the range counter object at the nearest substitution 
            // sequence.
            if (currPipe != null)
            {
                // reset puts the counter on its first value so the first variant can be joined
                // before expansion starts.
                currPipe.reset();
                if (lastPipe != null) 
                {
                    // Counters are chained left to right, so the leftmost one changes slowest.
                    lastPipe.next = currPipe;
                }
                lastPipe = currPipe;
                tempTokens.addElement(currPipe);
            }
            
            // Skip past the substitution sequence just processed, 
            // then continue the search for the next one.
            startIndex = endIndex + 4;
        }
        
        // Convert the tokens vector to an array.
        tokens = new Object[tempTokens.size()];
        tempTokens.copyInto(tokens);
        
        // Find the first range counter of the chain.
        currPipe = null;
        for (int index = 0; index < tokens.length; index++)
        {
            if (tokens[index] instanceof RangeCounter)
            {
                currPipe = (RangeCounter) tokens[index];
                break;
            } 
        }
        
        // Compute the number of variations.
        int pageTotal = 1;
        if (pageExtSubCount > 0) 
        {
            for (int i = 0; i < pageExtSubCount; i++) pageTotal *= pageExtCount;
        }
        if (cellRowSubCount > 0 && cellRangeCount > 0)
        {
            for (int i = 0; i < cellRowSubCount; i++) pageTotal *= cellRangeCount;
        }
        
        // Expand the variants.
        String[] variations = null;
        try
        {
            // The total and the array are computed inside the try, so running out of memory for a
            // large total reports an error and returns null.
            if (cellColSubCount > 0 && cellRangeCount > 0)
            {
                for (int i = 0; i < cellColSubCount; i++) pageTotal *= cellRangeCount;
            }
            variations = new String[pageTotal];
            
            // The first variation uses the starting values of all 
            // range counters; the recursion generates the rest.
            variations[0] = joinParts(tokens);
            expandTemplate(tokens, currPipe, variations, 1);
        }
        catch (OutOfMemoryError e)
        {
            variations = null;
            Browser.releaseMemory(0, null);
            Browser.showMessage(null, Browser.text(887), 1);
        }
        catch (Throwable t)
        {
            // Other failures show a message and return null, as a partly filled array is no result.
            variations = null;
            Browser.showMessage(null, t.toString(), 1);
        }
        return variations;
    }
    
}
