/*
 * An integer event code with an optional payload, which the one-argument constructor leaves null.
 */
package app.base;

public class Event {
    public int code;
    public Object payload;

    public Event(int eventCode){
        code = eventCode;
    }

    public Event(int eventCode, Object payload){
        code =eventCode;
        this.payload = payload;
    }

}
