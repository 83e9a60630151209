/*
 * Lets XStream wrap its mapper chain in AliasAwareMapper, so every member name it reads or writes
 * gets the alias-aware name coding.
 */
package net.dravitix.marklogic.bin;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class AliasAwareXStream
    extends XStream
    {
    public AliasAwareXStream(HierarchicalStreamDriver driver) 
    	{
    	super(driver);
    	}
    
    @Override
    protected MapperWrapper wrapMapper (MapperWrapper next)
    	{
    	return new AliasAwareMapper(next);
    	}
    }
