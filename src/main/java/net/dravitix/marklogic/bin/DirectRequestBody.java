/*
 * Request body that URL-encodes the characters written to it and stores them in a direct byte
 * buffer: text passes through UrlEncodingWriter, then ByteBufferWriter, into ItemOutputBuffer, and
 * toByteBuffer returns what has been stored.
 */
package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

public class                DirectRequestBody
    extends                 RequestBody
{
    private Writer                      bufferWriter;
    
    
    protected ItemOutputBuffer          buffer;
    
    protected UrlEncodingWriter         encoder;
    
    public DirectRequestBody ()
    {
        this(10240);
    }
    
    public DirectRequestBody (int bufferSize)
    {
        // Default capacity is 10240 bytes; flush pushes the encoder's output through, which is why
        // callers flush before calling toByteBuffer.
        buffer = new ItemOutputBuffer(ByteBuffer.allocateDirect(bufferSize));
        bufferWriter  = new ByteBufferWriter(buffer);
        encoder = new UrlEncodingWriter(bufferWriter);
    }
    
    
    @Override
    public void                         write(char[] cbuf, int offset, int length)
        throws                          IOException
    {
        encoder.write(cbuf, offset, length);
    }
    
    @Override
    public void                         flush()
        throws                          IOException
    {
        encoder.flush();
    }
    
    @Override
    public void                         close()
    {

    }
    
    @Override
    public ByteBuffer                   toByteBuffer()
    {
        return buffer.toByteBuffer();
    }
}
