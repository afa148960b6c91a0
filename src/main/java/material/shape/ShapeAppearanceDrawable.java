/*
 * Drawable that draws a MaterialShapeDrawable only while its state set is enabled and active.
 * Every shape, alpha, tint and filter call is forwarded to that inner drawable, which also
 * receives the bounds and state set. The inner drawable and the stateful flag live in ShapeState,
 * the ConstantState, so drawables built from it start with copies of both.
 */
package material.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public class ShapeAppearanceDrawable extends Drawable implements Shapeable, TintAwareDrawable {
    private ShapeState state;

    @Override
    public void draw(Canvas canvas) {
        // Only drawn while the view is enabled and pressed, focused or hovered
        if (!state.stateful) {
            return;
        }

        state.shapeDrawable.draw(canvas);
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public int getOpacity() {
        return state.shapeDrawable.getOpacity();
    }

    /**
     * Always true so the framework delivers state changes to onStateChange, which draw depends on.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    public ShapeAppearanceDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        this(new ShapeState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    private ShapeAppearanceDrawable(ShapeState state) {
        this.state = state;
    }

    /**
     * Replaces the state with a copy, so later changes stop affecting drawables that still hold
     * the old ShapeState; each call copies again.
     */
    public ShapeAppearanceDrawable mutateState() {
        this.state = new ShapeState(state);
        return this;
    }

    @Override
    public Drawable mutate() {
        return mutateState();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.state.shapeDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);

        changed |= this.state.shapeDrawable.setState(state);

        // A change is reported when super, the inner drawable or the stateful flag changed.
        // Flipping the flag alone, as when pressed joins {enabled}, is enough.
        boolean stateful = RippleUtils.isEnabledAndActive(state);
        if (this.state.stateful != stateful) {
            this.state.stateful = stateful;
            changed = true;
        }

        return changed;
    }

    @Override
    public void setAlpha(int i) {
        state.shapeDrawable.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.shapeDrawable.setColorFilter(colorFilter);
    }

    @Override
    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        state.shapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
    }

    @Override
    public ShapeAppearanceModel getShapeAppearanceModel() {
        return state.shapeDrawable.getShapeAppearanceModel();
    }

    @Override
    public void setTint(int i) {
        state.shapeDrawable.setTint(i);
    }

    @Override
    public void setTintList(ColorStateList colorStateList) {
        state.shapeDrawable.setTintList(colorStateList);
    }

    @Override
    public void setTintMode(PorterDuff.Mode mode) {
        state.shapeDrawable.setTintMode(mode);
    }

    static final class ShapeState extends ConstantState {
        MaterialShapeDrawable shapeDrawable;
        boolean stateful;

        public ShapeState(MaterialShapeDrawable shapeDrawable) {
            this.shapeDrawable = shapeDrawable;
            this.stateful = false;
        }

        public ShapeState(ShapeState copy) {
            // The copy gets a new inner drawable from the inner drawable's ConstantState, cast
            // back to MaterialShapeDrawable, and keeps the same stateful flag.
            shapeDrawable = (MaterialShapeDrawable) copy.shapeDrawable.getConstantState().newDrawable();
            stateful = copy.stateful;
        }

        @Override
        public ShapeAppearanceDrawable newDrawable() {
            // Builds a drawable around a copy of this state, not this state itself.
            return new ShapeAppearanceDrawable(new ShapeState(this));
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
