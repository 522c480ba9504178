package com.syronor.knowction;

import android.support.constraint.solver.widgets.ConstraintAnchor;
import android.support.constraint.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

/**
 * Widget with a single anchor, placed by a start offset, an end offset or a ratio.
 */
public class RatioConstraintWidget extends ConstraintWidget {
    protected float ratio = -1.0F;
    protected int startOffset = -1;
    protected int endOffset = -1;
    private ConstraintAnchor activeAnchor;
    private int orientation = 0;
    private boolean useEndRatio = false;
    private int dimensionMode = 0;
    private EmptyMarker anchorSet;
    private int visibility = 8;

    /**
     * Starts at orientation 0 with Con as the active anchor; nul always holds exactly the active
     * anchor.
     */
    public RatioConstraintWidget() {
        this.activeAnchor = Con;
        this.anchorSet = new EmptyMarker();
        this.nul.clear();
        this.nul.add(this.activeAnchor);
    }

    public void setLayoutOrientation(int newOrientation) {
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            this.nul.clear();
            if (this.orientation == 1) {
                this.activeAnchor = con;
            } else {
                this.activeAnchor = Con;
            }

            this.nul.add(this.activeAnchor);
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    @Override
    public ConstraintAnchor aux(ConstraintAnchor.Type type) {
        // Orientation 1 answers LEFT/RIGHT, orientation 0 answers TOP/BOTTOM; every other request
        // gets null.
        switch(type) {
            case LEFT:
            case RIGHT:
                if (this.orientation == 1) {
                    return this.activeAnchor;
                }
                break;
            case TOP:
            case BOTTOM:
                if (this.orientation == 0) {
                    return this.activeAnchor;
                }
                break;
        }

        return null;
    }

    @Override
    public ArrayList<ConstraintAnchor> prn() {
        return this.nul;
    }

    /**
     * The three setters are exclusive: setting one resets the others to -1, the unset marker.
     * Values at or below -1 are ignored.
     */
    public void setRatio(float newRatio) {
        if (newRatio > -1.0F) {
            this.ratio = newRatio;
            this.startOffset = -1;
            this.endOffset = -1;
        }

    }

    public void setStartOffset(int offset) {
        if (offset > -1) {
            this.ratio = -1.0F;
            this.startOffset = offset;
            this.endOffset = -1;
        }

    }

    public void setEndOffset(int offset) {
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
    public void aux(z system, int level) {
        // Skipped when there is no parent; a parent that is not an ab fails the cast.
        ab parent = (ab)this.aUx();
        if (parent != null) {
            ConstraintAnchor startAnchor = parent.aux(ConstraintAnchor.Type.LEFT);
            ConstraintAnchor endAnchor = parent.aux(ConstraintAnchor.Type.RIGHT);
            if (this.orientation == 0) {
                startAnchor = parent.aux(ConstraintAnchor.Type.TOP);
                endAnchor = parent.aux(ConstraintAnchor.Type.BOTTOM);
            }

            // Precedence: start offset, then end offset (negated, counted back from the end), then
            // ratio; with none set nothing is added.
            if (this.startOffset != -1) {
                system.aux(z.aux(system, system.aux(this.activeAnchor), system.aux(startAnchor), this.startOffset, false));
            } else if (this.endOffset != -1) {
                system.aux(z.aux(system, system.aux(this.activeAnchor), system.aux(endAnchor), -this.endOffset, false));
            } else if (this.ratio != -1.0F) {
                system.aux(z.aux(system, system.aux(this.activeAnchor), system.aux(startAnchor), system.aux(endAnchor), this.ratio, this.useEndRatio));
            }

        }
    }

    @Override
    public void Aux(z system, int level) {
        // Copies the solved position back; orientation picks the setters and whether the parent's
        // COn() or AUX() is used.
        if (this.aUx() != null) {
            int position = system.Aux(this.activeAnchor);
            if (this.orientation == 1) {
                this.Aux(position);
                this.aUx(0);
                this.auX(this.aUx().COn());
                this.AUx(0);
            } else {
                this.Aux(0);
                this.aUx(position);
                this.AUx(this.aUx().AUX());
                this.auX(0);
            }

        }
    }
}
