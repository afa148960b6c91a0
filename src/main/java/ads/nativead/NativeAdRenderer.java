/*
 * Generic AdSlot holding an ad source and the holder it was last bound to; bind records the
 * holder, then calls its onBind. Expires after 45 minutes (2,700,000 ms).
 */
package ads.nativead;

public abstract class NativeAdRenderer<A, T extends AdViewHolder> extends AdSlot {
    private final A source;
    private T target;

    protected NativeAdRenderer(A source) {
        this.source = source;
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() - getLoadTime() > 2700000L;
    }

    public void bind(T holder) {
        this.target = holder;
        holder.onBind(this);
    }

    public A getSource() {
        return source;
    }

    public T getTarget() {
        return target;
    }
}
