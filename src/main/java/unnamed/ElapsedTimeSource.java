/*
 * Reports a clock reading as a long. The two-argument constructor sets kind 1, which returns the
 * clock value; the three-argument one sets kind 0, which still reads the clock but returns -1.
 */
package unnamed;

public final class ElapsedTimeSource extends NamedTask
{
    public final Clock clock;
    public final int kind;

    public ElapsedTimeSource(String name,Clock clock){
        super(   name,true);
        this.kind=1;
        this.clock=clock;}

    @Override
    public final long value(){
        switch(this.kind){
            case 0:
                this.clock.now();
                return -1;
            default:
                return ((Number)this.clock.now()).longValue();}
    }

    public ElapsedTimeSource(String name, boolean cancelable, Clock clock) {
        super(   name,cancelable);
        this.kind=0;
        this.clock=clock;
    }
}
