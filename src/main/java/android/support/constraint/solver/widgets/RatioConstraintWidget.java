/*
 * Contributes one anchor to the linear solver and pins it to the parent by a fixed offset from the
 * parent's start edge, a fixed offset from its end edge, or a ratio relating it to both edges. The
 * orientation picks the anchor. HORIZONTAL uses mTop against the parent's top and bottom, and
 * VERTICAL uses mLeft against the parent's left and right. The three placement setters exclude
 * each other, so each one resets the other two to -1. addToSolver emits the single equation, and
 * updateFromSolver turns the solved value into a zero-thickness line that spans the parent.
 */
package android.support.constraint.solver.widgets;

import android.support.constraint.solver.LinearSystem;

import java.util.ArrayList;

public class RatioConstraintWidget extends ConstraintWidget {
    /**
     * -1 marks each of these three placement fields as unset; after any setter runs, at most one
     * of them holds a value.
     */
    protected float ratio = -1.0F;
    protected int startOffset = -1;
    protected int endOffset = -1;
    private ConstraintAnchor activeAnchor;
    private int orientation = HORIZONTAL;
    /**
     * Passed straight through to createRowDimensionPercent for the ratio case; nothing in this
     * class changes it from false.
     */
    private boolean positionRelaxed = false;
    private int minimumPosition = 0;
    private Rectangle head;
    private int headSize = 8;

    /**
     * Starts HORIZONTAL with mTop as the active anchor; mAnchors always holds exactly the active
     * anchor.
     */
    public RatioConstraintWidget() {
        this.activeAnchor = mTop;
        this.head = new Rectangle();
        this.mAnchors.clear();
        this.mAnchors.add(this.activeAnchor);
    }

    /**
     * Setting the current orientation again does nothing; a change swaps the active anchor and
     * rebuilds mAnchors so it still holds only that anchor.
     */
    public void setLayoutOrientation(int newOrientation) {
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            this.mAnchors.clear();
            if (this.orientation == VERTICAL) {
                this.activeAnchor = mLeft;
            } else {
                this.activeAnchor = mTop;
            }

            this.mAnchors.add(this.activeAnchor);
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type type) {
        // VERTICAL answers LEFT/RIGHT, HORIZONTAL answers TOP/BOTTOM; every other request
        // gets null.
        switch(type) {
            case LEFT:
            case RIGHT:
                if (this.orientation == VERTICAL) {
                    return this.activeAnchor;
                }
                break;
            case TOP:
            case BOTTOM:
                if (this.orientation == HORIZONTAL) {
                    return this.activeAnchor;
                }
                break;
        }

        return null;
    }

    @Override
    public ArrayList<ConstraintAnchor> getAnchors() {
        return this.mAnchors;
    }

    public void setRatio(float newRatio) {
        // Values at or below -1 are ignored; an accepted ratio clears both offsets, so
        // setStartOffset(20) followed by setRatio(0.5f) leaves ratio 0.5 and startOffset -1.
        if (newRatio > -1.0F) {
            this.ratio = newRatio;
            this.startOffset = -1;
            this.endOffset = -1;
        }

    }

    public void setStartOffset(int offset) {
        // Negative offsets are ignored; an accepted one clears the ratio and the end offset.
        if (offset > -1) {
            this.ratio = -1.0F;
            this.startOffset = offset;
            this.endOffset = -1;
        }

    }

    public void setEndOffset(int offset) {
        // Negative offsets are ignored; an accepted one clears the ratio and the start offset.
        if (offset > -1) {
            this.ratio = -1.0F;
            this.startOffset = -1;
            this.endOffset = offset;
        }

    }

    public float getRatio() {
        return this.ratio;
    }

    public int getStartOffset() {
        return this.startOffset;
    }

    public int getEndOffset() {
        return this.endOffset;
    }

    @Override
    public void addToSolver(LinearSystem system) {
        // Skipped when there is no parent; a parent that is not a ConstraintWidgetContainer fails the cast.
        ConstraintWidgetContainer parent = (ConstraintWidgetContainer) this.getParent();
        if (parent != null) {
            // Defaults to the parent's left and right edges, which are replaced by top and bottom
            // when HORIZONTAL.
            ConstraintAnchor startAnchor = parent.getAnchor(ConstraintAnchor.Type.LEFT);
            ConstraintAnchor endAnchor = parent.getAnchor(ConstraintAnchor.Type.RIGHT);
            if (this.orientation == HORIZONTAL) {
                startAnchor = parent.getAnchor(ConstraintAnchor.Type.TOP);
                endAnchor = parent.getAnchor(ConstraintAnchor.Type.BOTTOM);
            }

            // Checked in the order startOffset, endOffset, ratio, so a directly assigned protected
            // field could shadow a later one; with all three at -1, no constraint is added.
            if (this.startOffset != -1) {
                system.addConstraint(LinearSystem.createRowEquals(system, system.createObjectVariable(this.activeAnchor), system.createObjectVariable(startAnchor), this.startOffset, false));
            } else if (this.endOffset != -1) {
                // The offset is negated so it counts back from the end anchor rather than forward.
                system.addConstraint(LinearSystem.createRowEquals(system, system.createObjectVariable(this.activeAnchor), system.createObjectVariable(endAnchor), -this.endOffset, false));
            } else if (this.ratio != -1.0F) {
                system.addConstraint(LinearSystem.createRowDimensionPercent(system, system.createObjectVariable(this.activeAnchor), system.createObjectVariable(startAnchor), system.createObjectVariable(endAnchor), this.ratio, this.positionRelaxed));
            }

        }
    }

    @Override
    public void updateFromSolver(LinearSystem system) {
        // Copies the solved position back; orientation picks the setters and whether the parent's
        // getHeight() or getWidth() is used.
        if (this.getParent() != null) {
            // Both branches below use this one solved value, either as x or as y.
            int position = system.getObjectVariableValue(this.activeAnchor);
            // VERTICAL yields a vertical line at x = position with the parent's full height and
            // zero width.
            if (this.orientation == VERTICAL) {
                this.setX(position);
                this.setY(0);
                this.setHeight(this.getParent().getHeight());
                this.setWidth(0);
            } else {
                this.setX(0);
                this.setY(position);
                this.setWidth(this.getParent().getWidth());
                this.setHeight(0);
            }

        }
    }
}
