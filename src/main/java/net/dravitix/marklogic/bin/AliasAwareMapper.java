/*
 * Adjusts XStream member names: a field without an XStreamAlias annotation has its name passed
 * through XQueryProxyHandler.encodeName on output and decodeName on input, while an aliased field
 * keeps the name the wrapped mapper gives it. The field lookup uses getDeclaredField on the given
 * class alone, so a field declared only in a superclass fails there and comes back, like any other
 * failure, as a RuntimeException with the original message.
 */
package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.lang.reflect.Field;

public class AliasAwareMapper
    extends MapperWrapper
    implements Mapper
    {
    public AliasAwareMapper(Mapper wrapped)
        {
        super(wrapped);
        }
    
    @Override public String serializedMember(@SuppressWarnings("rawtypes") Class type, String fieldName)
        {
        try
            {
            String result = super.serializedMember (type, fieldName);
            Field f = type.getDeclaredField(fieldName);
            XStreamAlias a = f.getAnnotation(XStreamAlias.class);
            
            return (a != null) ? result : XQueryProxyHandler.encodeName(result);
            }
        catch (Exception e)
            {
            throw new RuntimeException(e.getMessage(), e);
            }
        }

    @Override public String realMember(@SuppressWarnings("rawtypes") Class type, String fieldName)
        {
        try
            {
            // The name is decoded before the wrapped mapper sees it, so both alias names and
            // encoded plain names resolve to a declared field.
            String tmpName = XQueryProxyHandler.decodeName(fieldName);
            String result = super.realMember (type, tmpName);
            Field f = type.getDeclaredField(result);
            XStreamAlias a = f.getAnnotation(XStreamAlias.class);
            
            return (a != null) ? result : tmpName;
            }
        catch (Exception e)
            {
            throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
