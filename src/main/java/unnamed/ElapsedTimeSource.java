/*
 * Reports a clock reading as a long. The two-argument constructor sets kind 1, which returns the
 * clock value; the three-argument one sets kind 0, which still reads the clock but returns -1.
 */
package unnamed;

public final class ElapsedTimeSource extends NamedTask
{
    public final Clock clock;
    public final int kind;

    public ElapsedTimeSource(String name,Clock b){
        super(   name,true);
        this.kind=1;
        this.clock=b;}

    @Override
    public final long value(){
        int kind = this.kind;
        Clock time = this.clock;
        switch(kind){
            case 0:
                time.now();
                return -1;
            default:
                return ((Number)time.now()).longValue();}
    }

    public ElapsedTimeSource(String name, boolean a, Clock b) {
        super(   name,a);
        this.kind=0;
        this.clock=b;
    }
}
