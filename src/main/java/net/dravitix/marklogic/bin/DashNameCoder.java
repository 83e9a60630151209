/*
 * Turns Java field names into dash-separated XML names and back, applying NameCoderBase's own
 * coding first in each direction; for example encodeName maps firstName to first-name, and
 * decodeName maps first-name back to firstName.
 */
package net.dravitix.marklogic.bin;

public class DashNameCoder
    extends NameCoderBase
    {
    @Override
    public String encodeName(String name)
        {
        return toDashCase(super.encodeName(name));

        }
    @Override
    public String decodeName(String name)
        {
        return toCamelCase(super.decodeName(name));
        }
    
    protected String toCamelCase(String name)
        {
        // Each dash is dropped and the character after it is upper-cased; a trailing dash just
        // vanishes, and two dashes in a row act as one, so a--b gives aB.
        char[] chars = name.toCharArray();
        StringBuffer buf = new StringBuffer(name.length());
        boolean needToConvert = false;
        for (int i = 0; i < chars.length; i++)
            {
            if (chars[i] == '-')
                {
                needToConvert = true;
                }
            else if (needToConvert == false)
                {
                buf.append(chars[i]);
                }
            else
                {
                buf.append(Character.toUpperCase(chars[i]));
                needToConvert = false;
                }
            }
        return buf.toString();
        }
    
    protected String toDashCase(String name)
        {
        char[] chars = name.toCharArray();
        // Twice the length covers the worst case, where every character after the first gains a
        // dash.
        StringBuffer result = new StringBuffer(chars.length * 2);
        for (int i = 0; i < chars.length; i++)
            {
            if (Character.isUpperCase(chars[i]))
                {
                // An upper-case letter at the start or right after an underscore stays as it is
                // with no dash; any other one gets a dash and is lower-cased, so URL becomes
                // U-r-l.
                if (i != 0 && chars[i - 1] != '_')
                    {
                    result.append('-');
                    }
                if (i != 0 && chars[i - 1] != '_')
                    {
                    result.append(Character.toLowerCase(chars[i]));
                    }
                else
                    {
                    result.append(chars[i]);
                    }
                }
            else
                {
                result.append(chars[i]);
                }
            }
        return result.toString();        
        }
    }
