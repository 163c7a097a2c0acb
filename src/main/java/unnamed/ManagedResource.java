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
        var byt =ByteSeq.EMPTY;
        var s=new DataBuffer();
        s.write(byt);
        long length =byt.data.length;
        DEFAULT_DATA =new SizedSource(length, s);}

    @Override
    public void close(){
        var l=this.openStream();
        IoUtil.closeQuietly(l);
    }
}
