/*
 * Snapshots a ConstraintWidget's position, size and anchor connections, and can later write them
 * back onto a widget. The constructor records one AnchorState per anchor the widget has at that
 * moment. updateFrom refreshes those same entries in place, and applyTo restores geometry and
 * reconnects each anchor. The anchor list is fixed at construction, so anchors added to the widget
 * afterwards are never captured.
 */
package android.support.constraint.solver.widgets;

import java.util.ArrayList;

public class ConstraintWidgetState {

    /**
     * Holds one anchor's connection (target, margin, strength, creator) so it can be replayed with
     * connect.
     */
    static class AnchorState {
        private ConstraintAnchor anchor;
        private ConstraintAnchor target;
        private int margin;
        private ConstraintAnchor.Strength strength;
        private int connectionCreator;

        public AnchorState(ConstraintAnchor anchor) {
            this.anchor = anchor;
            this.target = anchor.getTarget();
            this.margin = anchor.getMargin();
            this.strength = anchor.getStrength();
            this.connectionCreator = anchor.getConnectionCreator();
        }

        public void refresh(ConstraintWidget widget) {
            // Finds the anchor again on the given widget through anchor.getType(). If none is found,
            // the state falls back to no target, margin 0, STRONG and creator 0.
            anchor = widget.getAnchor(anchor.getType());
            if (anchor != null) {
                target = anchor.getTarget();
                margin = anchor.getMargin();
                strength = anchor.getStrength();
                connectionCreator = anchor.getConnectionCreator();
            } else {
                target = null;
                margin = 0;
                strength = ConstraintAnchor.Strength.STRONG;
                connectionCreator = 0;
            }
        }

        /**
         * Looks up the anchor of the same type on the target widget, so the state can be applied
         * to a widget other than the one it was read from.
         */
        public void applyTo(ConstraintWidget widget) {
            ConstraintAnchor myAnchor = widget.getAnchor(this.anchor.getType());
            myAnchor.connect(this.target, this.margin, this.strength, this.connectionCreator);
        }
    }

    private ArrayList<AnchorState> anchors = new ArrayList<>();

    private int x;
    private int y;
    private int width;
    private int height;

    public ConstraintWidgetState(ConstraintWidget widget) {
        x = widget.getX();
        y = widget.getY();
        width = widget.getWidth();
        height = widget.getHeight();
        ArrayList<ConstraintAnchor> anchors = widget.getAnchors();
        for (int i = 0, size = anchors.size(); i < size; i++) {
            ConstraintAnchor anchor = anchors.get(i);
            AnchorState as = new AnchorState(anchor);
            this.anchors.add(as);
        }
    }

    /**
     * Refreshes values only: the number of AnchorState entries never changes here.
     */
    public void updateFrom(ConstraintWidget widget) {
        x = widget.getX();
        y = widget.getY();
        width = widget.getWidth();
        height = widget.getHeight();
        for (int i = 0, size = anchors.size(); i < size; i++) {
            AnchorState as = anchors.get(i);
            as.refresh(widget);
        }

    }

    /**
     * Sets position and size first, then reconnects each recorded anchor in list order.
     */
    public void applyTo(ConstraintWidget widget) {
        widget.setX(x);
        widget.setY(y);
        widget.setWidth(width);
        widget.setHeight(height);
        for (int i = 0, size = anchors.size(); i < size; i++) {
            AnchorState as = anchors.get(i);
            as.applyTo(widget);
        }
    }
}
