/*
 * Abstract resource exposing a content type, a size and a stream. close closes a stream obtained
 * from openStream.
 */
package unnamed;

import java.io.Closeable;

public abstract class ManagedResource implements Closeable
{
    public static final SizedSource DEFAULT_DATA;

    public abstract ContentType metadata();

    public abstract long size();

    public abstract DataSource openStream();

    static {
        // DEFAULT_DATA is an empty byte sequence copied into a buffer, with its length taken from
        // the sequence's data array.
        var empty =ByteSeq.EMPTY;
        var buffer=new DataBuffer();
        buffer.write(empty);
        DEFAULT_DATA =new SizedSource(empty.data.length, buffer);}

    @Override
    public void close(){
        IoUtil.closeQuietly(this.openStream());
    }
}
