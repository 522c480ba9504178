/*
 * Pins widget edges to constant values in a LinearSystem, either by spreading a whole chain or by
 * placing one widget at a time on one axis. The chain methods walk the chain twice. The first walk
 * totals fixed sizes, margins and weights; the second emits addEquality calls from a running
 * position. They never call createObjectVariable, so each anchor's mSolverVariable must already
 * exist. The resolve methods mark a widget DIRECT when they pinned it, or SOLVER when they leave
 * it to the solver. A widget whose one-sided target is not yet DIRECT is left unplaced, so targets
 * need resolving before the widgets that hang on them.
 */
package android.support.constraint.solver.widgets;

import android.support.constraint.solver.LinearSystem;
import android.support.constraint.solver.SolverVariable;

/**
 * Writes fixed positions into a LinearSystem through addEquality, for chains and for single
 * widgets. The plain methods work on getHorizontalDimensionBehaviour(), mLeft, mRight, getWidth()
 * and mHorizontalResolution. The vertical methods do the same on getVerticalDimensionBehaviour(), mTop,
 * mBottom, getHeight() and mVerticalResolution, and also keep mBaseline at top plus
 * mBaselineDistance.
 */
public class ChainLayout {
    /**
     * Spreads the chain that starts at widget up to an end taken from the last widget's mRight
     * target. With widgetCount 0 the gaps before, between and after the widgets are equal. Any
     * other widgetCount divides the free space into margin, and the first widget starts at 0.
     * Widgets whose getVisibility() is GONE take no space.
     */
    static void distributeHorizontalChain(ConstraintWidgetContainer container,
                                LinearSystem system,
                                int widgetCount,
                                ConstraintWidget widget) {
        // Sum over visible members that are not MATCH_CONSTRAINT of their width plus the margins
        // of connected sides; the rest of the span is what gaps or stretched widgets share.
        int totalSize = 0;
        // Counts visible members; with widgetCount 0 the free space is cut into nonGoneWidgets + 1
        // equal gaps.
        int nonGoneWidgets = 0;
        // Sum of the horizontal weights of visible MATCH_CONSTRAINT members; it stays 0 when there
        // are none or all weights are 0, which switches stretched widgets to the equal-share
        // formula.
        float totalWeights = 0;
        // Ends as the final member reached by the walk, whose mRight target supplies the chain's
        // end.
        ConstraintWidget lastWidget = null;
        ConstraintWidget next;

        // measure the chain: fixed sizes with their margins, weights of stretched widgets
        for (ConstraintWidget chainWidget = widget; chainWidget != null; chainWidget = next) {
            // GONE members add nothing to the totals, but the walk still passes through them so
            // the chain continues past them.
            if (chainWidget.getVisibility() != ConstraintWidget.GONE) {
                nonGoneWidgets++;
                if (chainWidget.getHorizontalDimensionBehaviour()
                        != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // A margin counts only when its side has a target, the same test the second
                    // walk uses for bef and aft, so both walks agree on the space taken.
                    totalSize += chainWidget.getWidth()
                            + (chainWidget.mLeft.mTarget != null ? chainWidget.mLeft.getMargin() : 0)
                            + (chainWidget.mRight.mTarget != null ? chainWidget.mRight.getMargin() : 0);
                } else {
                    // Stretched members add no length here; their length is set in the second walk
                    // from margin or from their weight share.
                    totalWeights += chainWidget.mWeight[ConstraintWidget.HORIZONTAL];
                }
            }
            // The next widget is the owner of mRight's target; a widget with no mRight target ends the
            // chain.
            next = chainWidget.mRight.mTarget != null ? chainWidget.mRight.mTarget.mOwner : null;
            // the chain ends where the next widget does not point back
            if (next != null
                    && (next.mLeft.mTarget == null
                    || next.mLeft.mTarget.mOwner != chainWidget)) {
                next = null;
            }
            lastWidget = chainWidget;
        }

        // The position where the chain's space stops; 0 when there is no last widget or no mRight
        // target.
        int end = 0;
        if (lastWidget != null) {
            // end stays 0 when the last widget has no mRight target, so available becomes minus
            // totalSize.
            end = lastWidget.mRight.mTarget != null ? lastWidget.mRight.mTarget.mOwner.getX() : 0;
            // A chain that ends on the container takes its end from container.getRight() instead of the
            // target's getX().
            if (lastWidget.mRight.mTarget != null
                    && lastWidget.mRight.mTarget.mOwner == container) {
                end = container.getRight();
            }
        }
        // Free space left after fixed content; it goes negative when fixed widths and margins
        // exceed end, for example end 200 and totalSize 250 give -50.
        float available = (float) end - totalSize;
        // Size of one gap when gaps are spread evenly: available 150 with 2 visible members gives
        // 150 / 3 = 50.
        float current_position = available / (nonGoneWidgets + 1);
        float margin;

        // Evenly spread: the first member starts after one gap, and margin is added after each
        // visible member.
        if (widgetCount == 0) {
            margin = current_position;
        } else {
            // Packed from 0 with no gaps added between members; margin then only sizes stretched
            // members with zero total weight and sets the GONE offset. Example: available 150 and
            // widgetCount 3 give 50.
            margin = available / widgetCount;
            current_position = 0;
        }

        // Second walk in the same order; current_position carries the previous member's end plus
        // its aft margin and, with widgetCount 0, one gap.
        ConstraintWidget current = widget;
        while (current != null) {
            // Margins are read only from connected sides, so an unconnected side adds nothing to
            // the position.
            int bef = 0;
            if (current.mLeft.mTarget != null) {
                bef = current.mLeft.getMargin();
            }
            int aft = 0;
            if (current.mRight.mTarget != null) {
                aft = current.mRight.getMargin();
            }
            if (current.getVisibility() != ConstraintWidget.GONE) {
                // Left edge is the running position plus this member's own left margin; adding 0.5
                // before the int cast rounds positive values to the nearest pixel.
                float start = current_position + bef;
                system.addEquality(current.mLeft.mSolverVariable,
                        (int) (0.5F + start));

                float new_end;
                if (current.getHorizontalDimensionBehaviour()
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // When the mWeight[HORIZONTAL] values sum to 0, each stretched widget gets margin less its
                    // own bef and aft.
                    if (totalWeights == 0) {
                        // Example: margin 50, bef 8, aft 8 and start 58 give new_end 92, a
                        // stretched length of 34.
                        new_end = (margin - bef - aft + start);
                    } else {
                        // Weighted share: mWeight[HORIZONTAL] values 1 and 3 with available 100 give 25 and 75,
                        // each less bef and aft.
                        new_end = (current.mWeight[ConstraintWidget.HORIZONTAL] * available / totalWeights - bef
                                - aft + start);
                    }
                } else {
                    // A fixed member keeps its own getWidth(), so its right edge is start plus
                    // that width.
                    new_end = current.getWidth() + start;
                }
                system.addEquality(current.mRight.mSolverVariable,
                        (int) (0.5F + new_end));
                if (widgetCount == 0) {
                    // Adds the following gap. Trace with end 400, members of width 100 and 150 and
                    // no margins: gap 50, the first spans 50 to 150, the second starts at 200 and
                    // spans 200 to 350, and the last gap brings the position to 400.
                    new_end += margin;
                }
                // The next member starts after this member's right margin.
                current_position = new_end + aft;
            } else {
                // A GONE member collapses to one point half a margin before the running position,
                // with both anchors on it and no advance. Example: position 200 and margin 50 give
                // 175.
                float position = current_position - margin / 2.0F;
                system.addEquality(current.mLeft.mSolverVariable,
                        (int) (0.5F + position));
                system.addEquality(current.mRight.mSolverVariable,
                        (int) (position + 0.5F));
            }
            next = null;
            if (current.mRight.mTarget != null) {
                next = current.mRight.mTarget.mOwner;
            }

            // Unlike the first walk, a next widget with no mLeft target is still visited; only one
            // whose mLeft points at another owner stops the walk.
            if (next != null
                    && next.mLeft.mTarget != null
                    && next.mLeft.mTarget.mOwner != current) {
                next = null;
            }

            // The container can be the last mRight target, but it must not be positioned as a chain
            // member.
            if (next == container) {
                next = null;
            }
            current = next;
        }
    }

    /**
     * Pins MATCH_PARENT widgets to the container edges less their margins. It does this first
     * along mLeft and mRight against container.getWidth(), then along mTop and mBottom against container.getHeight().
     * Each block sets mHorizontalResolution or mVerticalResolution to DIRECT.
     */
    static void
    applyMatchParent(ConstraintWidgetContainer container,
                     LinearSystem system,
                     ConstraintWidget widget) {
        // match parent only applies when the parent does not wrap its content
        if ((container.getHorizontalDimensionBehaviour()
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.getHorizontalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            // The new variables must be stored in mSolverVariable before the equalities, which read mSolverVariable.
            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            // Like the MATCH_PARENT branch of resolveHorizontal, this reads the mMargin field
            // directly, while the other branches call getMargin().
            int parent_left = widget.mLeft.mMargin;
            // Example: container.getWidth() 400 and margins of 16 give 16 and 384.
            int parent_right = container.getWidth() - widget.mRight.mMargin;

            // Both edges are pinned, so the width becomes parent_right minus parent_left, 368 in
            // the example above, and the widget's own getWidth() plays no part.
            system.addEquality(widget.mLeft.mSolverVariable
                    , parent_left);
            system.addEquality(widget.mRight.mSolverVariable
                    , parent_right);

            // Writes the same edges back onto the widget so its stored position matches the
            // equalities.
            widget.setHorizontalDimension(parent_left, parent_right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;
        }
        // match parent only applies when the parent does not wrap its content
        if ((container.getVerticalDimensionBehaviour()
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.getVerticalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            int parent_top = widget.mTop.mMargin;
            // Example: container.getHeight() 600 and a bottom margin of 20 give 580.
            int parent_bottom = container.getHeight()
                    - widget.mBottom.mMargin;

            system.addEquality(widget.mTop.mSolverVariable
                    , parent_top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , parent_bottom);
            // mBaseline is pinned at parent_top plus mBaselineDistance only when mBaselineDistance is positive or the widget is
            // gone.
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                // mBaseline gets a variable only in this case; otherwise it is left to other code.
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        parent_top
                                + widget.mBaselineDistance);
            }

            // The vertical size likewise becomes parent_bottom minus parent_top, ignoring
            // getHeight().
            widget.setVerticalDimension(parent_top, parent_bottom);
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
        }
    }

    /**
     * Tries to fix mLeft and mRight at constant positions, and the order of the branches matters.
     * MATCH_CONSTRAINT widgets, and widgets anchored on both sides to anything but the container,
     * only get mHorizontalResolution SOLVER and no equalities. mHorizontalResolution DIRECT lets widgets anchored to this one take the branches
     * that read its mSolverVariable value.
     */
    static void resolveHorizontal(ConstraintWidgetContainer container,
                              LinearSystem system,
                              ConstraintWidget widget) {
        // Checked first, before any anchor, so a stretched widget never gets a variable or an
        // equality here, only the SOLVER mark.
        if (widget.getHorizontalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            widget.mHorizontalResolution = ConstraintWidget.SOLVER;
        } else if ((container.getHorizontalDimensionBehaviour()
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.getHorizontalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            // Same steps as the horizontal block of applyMatchParent, but reached only when the
            // widget is not MATCH_CONSTRAINT.
            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            int parent_left = widget.mLeft.mMargin;
            int parent_right = container.getWidth() - widget.mRight.mMargin;

            system.addEquality(widget.mLeft.mSolverVariable
                    , parent_left);
            system.addEquality(widget.mRight.mSolverVariable
                    , parent_right);

            widget.setHorizontalDimension(parent_left, parent_right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;
        } else if (widget.mLeft.mTarget != null
                && widget.mRight.mTarget != null) {
            // Only a widget tied on both sides to the container is placed; both sides tied to
            // other widgets, or one to each, go to the solver below.
            if (widget.mLeft.mTarget.mOwner == container
                    && widget.mRight.mTarget.mOwner == container) {
                int left = widget.mLeft.getMargin();
                int rightMargin = widget.mRight.getMargin();
                int right;
                // A MATCH_CONSTRAINT container stretches the widget to the container's getWidth() minus
                // the right margin.
                if (container.getHorizontalDimensionBehaviour()
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // Example: getWidth() 400 and margins of 10 give left 10 and right 390; the
                    // widget's own width is ignored.
                    right = container.getWidth() - rightMargin;
                } else {
                    // Bias example: getWidth() 400, left 10, rightMargin 10, width 100 and mHorizontalBiasPercent 0.5
                    // leave 280 free, so left becomes 150 and right 250.
                    int width = widget.getWidth();
                    // place the widget inside the parent by its bias
                    left += (int) ((container.getWidth() - left - rightMargin - width) * widget.mHorizontalBiasPercent + 0.5F);
                    // right is taken from the biased left, so the widget keeps its getWidth().
                    right = widget.getWidth() + left;
                }

                widget.mLeft.mSolverVariable =
                        system.createObjectVariable(widget.mLeft);
                widget.mRight.mSolverVariable =
                        system.createObjectVariable(widget.mRight);

                system.addEquality(widget.mLeft.mSolverVariable
                        , left);
                system.addEquality(widget.mRight.mSolverVariable
                        , right);
                widget.mHorizontalResolution = ConstraintWidget.DIRECT;
                widget.setHorizontalDimension(left, right);
            } else {
                // No variables are created, so these anchors keep whatever mSolverVariable they
                // had before.
                widget.mHorizontalResolution = ConstraintWidget.SOLVER;
            }
        } else if (widget.mLeft.mTarget != null
                && widget.mLeft.mTarget.mOwner == container) {
            // Reached only when mRight has no target, since the both-anchored case was taken
            // above. Example: margin 16 and width 100 give 16 and 116.
            int left = widget.mLeft.getMargin();
            int right = widget.getWidth() + left;

            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            system.addEquality(widget.mLeft.mSolverVariable
                    , left);
            system.addEquality(widget.mRight.mSolverVariable
                    , right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;
            widget.setHorizontalDimension(left, right);
        } else if (widget.mRight.mTarget != null
                && widget.mRight.mTarget.mOwner == container) {
            // Reached only when mLeft has no target; the widget hangs from the container's right
            // edge with its own width.
            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            // Example: container.getWidth() 400, margin 16 and width 100 give right 384 and left 284.
            int right = container.getWidth() - widget.mRight.getMargin();
            int left = right - widget.getWidth();

            system.addEquality(widget.mLeft.mSolverVariable
                    , left);
            system.addEquality(widget.mRight.mSolverVariable
                    , right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;

            widget.setHorizontalDimension(left, right);
        } else if (widget.mLeft.mTarget != null
                && widget.mLeft.mTarget.mOwner.mHorizontalResolution == ConstraintWidget.DIRECT) {
            // The target's owner has mHorizontalResolution DIRECT, so the computedValue of its mSolverVariable is read as a fixed position.
            // left is that value plus the margin, rounded.
            SolverVariable variable = widget.mLeft.mTarget.mSolverVariable;
            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            // Example: computedValue 120.4 and margin 8 give (int) 128.9 = 128, and with width 100
            // right becomes 228.
            int left = (int) (variable.computedValue + widget.mLeft.getMargin() + 0.5F);
            int right = widget.getWidth() + left;

            system.addEquality(widget.mLeft.mSolverVariable
                    , left);
            system.addEquality(widget.mRight.mSolverVariable
                    , right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;
            widget.setHorizontalDimension(left, right);
        } else if (widget.mRight.mTarget != null
                && widget.mRight.mTarget.mOwner.mHorizontalResolution == ConstraintWidget.DIRECT) {
            // Reached only when mLeft has no target; the target owner must already be DIRECT so
            // its computedValue can be read.
            SolverVariable variable = widget.mRight.mTarget.mSolverVariable;
            widget.mLeft.mSolverVariable =
                    system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable =
                    system.createObjectVariable(widget.mRight);

            // Example: computedValue 300 and margin 16 give (int) 284.5 = 284, and with width 100
            // left becomes 184.
            int right = (int) (variable.computedValue - widget.mRight.getMargin() + 0.5F);
            int left = right - widget.getWidth();

            system.addEquality(widget.mLeft.mSolverVariable
                    , left);
            system.addEquality(widget.mRight.mSolverVariable
                    , right);
            widget.mHorizontalResolution = ConstraintWidget.DIRECT;
            widget.setHorizontalDimension(left, right);
        } else {
            // Only a widget with neither a mLeft nor a mRight target is placed here. One-sided widgets
            // whose target is unresolved are left alone.
            boolean hasLeft = widget.mLeft.mTarget != null;
            boolean hasRight = widget.mRight.mTarget != null;
            if (!hasLeft && !hasRight) {
                // Only a vertical Guideline is placed; any other Guideline with no horizontal
                // targets is left untouched and unmarked.
                if (widget instanceof Guideline) {
                    Guideline guide = (Guideline) widget;
                    if (guide.getOrientation() == Guideline.VERTICAL) {
                        widget.mLeft.mSolverVariable =
                                system.createObjectVariable(widget.mLeft);
                        widget.mRight.mSolverVariable =
                                system.createObjectVariable(widget.mRight);

                        float position;
                        // -1 marks an unset value; begin wins over end, and end over percent.
                        // Example with getWidth() 400: relative end 50 gives 350, percent 0.25
                        // gives 100.
                        if (guide.getRelativeBegin() != -1) {
                            position = guide.getRelativeBegin();
                        } else if (guide.getRelativeEnd() != -1) {
                            position = container.getWidth() - guide.getRelativeEnd();
                        } else {
                            float width = container.getWidth();
                            position = guide.getRelativePercent() * width;
                        }
                        // Rounded once, and both edges share it, so the guideline has zero width.
                        int value = (int) (position + 0.5F);

                        system.addEquality(widget.mLeft.mSolverVariable
                                , value);
                        system.addEquality(widget.mRight.mSolverVariable
                                , value);
                        // Both anchors share value, both mHorizontalResolution and mVerticalResolution become DIRECT, and setVerticalDimension receives 0
                        // and container.getHeight().
                        widget.mHorizontalResolution = ConstraintWidget.DIRECT;
                        widget.mVerticalResolution = ConstraintWidget.DIRECT;
                        widget.setHorizontalDimension(value, value);
                        widget.setVerticalDimension(0, container.getHeight());
                    }
                } else {
                    // Any other widget with no targets is pinned where it already stands, with its
                    // own width.
                    widget.mLeft.mSolverVariable =
                            system.createObjectVariable(widget.mLeft);
                    widget.mRight.mSolverVariable =
                            system.createObjectVariable(widget.mRight);

                    // A widget with no targets keeps its current getX() as left.
                    int left = widget.getX();
                    int right = widget.getWidth() + left;

                    system.addEquality(widget.mLeft.mSolverVariable
                            , left);
                    system.addEquality(widget.mRight.mSolverVariable
                            , right);
                    // No setHorizontalDimension call follows here, since left and right already
                    // come from the widget's own getX() and getWidth().
                    widget.mHorizontalResolution = ConstraintWidget.DIRECT;
                }
            }
        }
    }

    /**
     * Same algorithm as distributeHorizontalChain, run on getVerticalDimensionBehaviour(), mTop, mBottom, getHeight() and mWeight[VERTICAL], with the container
     * end taken from getBottom().
     */
    static void distributeVerticalChain(ConstraintWidgetContainer container,
                                   LinearSystem system,
                                   int widgetCount,
                                   ConstraintWidget widget) {
        // Same totals as the horizontal walk, built from heights and from top and bottom margins.
        int totalSize = 0;
        int nonGoneWidgets = 0;
        float totalWeights = 0;
        ConstraintWidget lastWidget = null;
        ConstraintWidget next;

        // measure the chain: fixed sizes with their margins, weights of stretched widgets
        for (ConstraintWidget chainWidget = widget; chainWidget != null; chainWidget = next) {
            if (chainWidget.getVisibility() != ConstraintWidget.GONE) {
                nonGoneWidgets++;
                if (chainWidget.getVerticalDimensionBehaviour()
                        != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    totalSize += chainWidget.getHeight()
                            + (chainWidget.mTop.mTarget != null ? chainWidget.mTop.getMargin() : 0)
                            + (chainWidget.mBottom.mTarget != null ? chainWidget.mBottom.getMargin() : 0);
                } else {
                    // The vertical weights; a total of 0 switches stretched members to margin
                    // minus bef and aft.
                    totalWeights += chainWidget.mWeight[ConstraintWidget.VERTICAL];
                }
            }
            next = chainWidget.mBottom.mTarget != null ? chainWidget.mBottom.mTarget.mOwner : null;
            // the chain ends where the next widget does not point back
            if (next != null
                    && (next.mTop.mTarget == null
                    || next.mTop.mTarget.mOwner != chainWidget)) {
                next = null;
            }
            lastWidget = chainWidget;
        }

        int end = 0;
        if (lastWidget != null) {
            // Reads the target owner's getX(), as the horizontal method does; only a chain ending
            // on the container switches to getBottom().
            end = lastWidget.mBottom.mTarget != null ? lastWidget.mBottom.mTarget.mOwner.getX() : 0;
            if (lastWidget.mBottom.mTarget != null
                    && lastWidget.mBottom.mTarget.mOwner == container) {
                end = container.getBottom();
            }
        }
        // Example: end 600 and totalSize 450 leave 150 to share.
        float available = (float) end - totalSize;
        float current_position = available / (nonGoneWidgets + 1);
        float margin;

        if (widgetCount == 0) {
            // Evenly spread: with 2 visible members and 150 free, each of the 3 gaps is 50.
            margin = current_position;
        } else {
            // Packed from 0; margin only sizes stretched members with zero total weight and
            // offsets GONE members.
            margin = available / widgetCount;
            current_position = 0;
        }

        ConstraintWidget current = widget;
        while (current != null) {
            int bef = 0;
            if (current.mTop.mTarget != null) {
                bef = current.mTop.getMargin();
            }
            int aft = 0;
            if (current.mBottom.mTarget != null) {
                aft = current.mBottom.getMargin();
            }
            if (current.getVisibility() != ConstraintWidget.GONE) {
                // Top edge is the running position plus this member's own top margin, rounded by
                // adding 0.5.
                float start = current_position + bef;
                system.addEquality(current.mTop.mSolverVariable,
                        (int) (0.5F + start));

                float new_end;
                if (current.getVerticalDimensionBehaviour()
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    if (totalWeights == 0) {
                        // Example: margin 50, bef 8, aft 8 and start 58 give a bottom of 92.
                        new_end = (margin - bef - aft + start);
                    } else {
                        new_end = (current.mWeight[ConstraintWidget.VERTICAL] * available / totalWeights - bef
                                - aft + start);
                    }
                } else {
                    // A fixed member keeps its own getHeight().
                    new_end = current.getHeight() + start;
                }
                system.addEquality(current.mBottom.mSolverVariable,
                        (int) (0.5F + new_end));
                if (widgetCount == 0) {
                    // Only with widgetCount 0 is a gap added after each visible member.
                    new_end += margin;
                }
                current_position = new_end + aft;
            } else {
                // A GONE member collapses to one point half a margin before the running position,
                // without advancing it.
                float position = current_position - margin / 2.0F;
                system.addEquality(current.mTop.mSolverVariable,
                        (int) (0.5F + position));
                system.addEquality(current.mBottom.mSolverVariable,
                        (int) (position + 0.5F));
            }
            next = null;
            if (current.mBottom.mTarget != null) {
                next = current.mBottom.mTarget.mOwner;
            }

            // As in the horizontal method, a next widget without an mTop target is still visited
            // here.
            if (next != null
                    && next.mTop.mTarget != null
                    && next.mTop.mTarget.mOwner != current) {
                next = null;
            }

            // The container may be the last mBottom target but is never positioned as a member.
            if (next == container) {
                next = null;
            }
            current = next;
        }
    }

    /**
     * Counterpart of resolveHorizontal on mTop and mBottom, with mVerticalResolution as the marker. Each branch that fixes
     * top also pins mBaseline at top plus mBaselineDistance when mBaselineDistance is positive or the widget is gone.
     */
    static void resolveVertical(ConstraintWidgetContainer container,
                                 LinearSystem system,
                                 ConstraintWidget widget) {
        // Checked before any anchor, so a stretched widget only gets the SOLVER mark.
        if (widget.getVerticalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            widget.mVerticalResolution = ConstraintWidget.SOLVER;
        } else if ((container.getVerticalDimensionBehaviour()
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.getVerticalDimensionBehaviour()
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            // Reads the mMargin fields directly, like the MATCH_PARENT block of applyMatchParent.
            int parent_top = widget.mTop.mMargin;
            int parent_bottom = container.getHeight()
                    - widget.mBottom.mMargin;

            system.addEquality(widget.mTop.mSolverVariable
                    , parent_top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , parent_bottom);
            // Example: top 20 and mBaselineDistance 14 pin mBaseline at 34; a visible widget with
            // distance 0 gets no baseline variable here.
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        parent_top
                                + widget.mBaselineDistance);
            }

            widget.setVerticalDimension(parent_top, parent_bottom);
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
        } else if (widget.mTop.mTarget != null
                && widget.mBottom.mTarget != null) {
            // Only a widget tied on both sides to the container is placed; other two-sided widgets
            // go to the solver.
            if (widget.mTop.mTarget.mOwner == container
                    && widget.mBottom.mTarget.mOwner == container) {
                int top = widget.mTop.getMargin();
                int bottomMargin = widget.mBottom.getMargin();
                int bottom;
                if (container.getVerticalDimensionBehaviour()
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // Unlike the horizontal branch, a MATCH_CONSTRAINT container keeps the
                    // widget's own height here: top 20 and height 100 give bottom 120, and
                    // bottomMargin is not used.
                    bottom = widget.getHeight() + top;
                } else {
                    // Bias example: container.getHeight() 600, top 20, bottomMargin 20, height 100 and
                    // mVerticalBiasPercent 0.25 leave 460 free, so top becomes 135.
                    int height = widget.getHeight();
                    // place the widget inside the parent by its bias
                    top = (int) ((container.getHeight() - top - bottomMargin - height) * widget.mVerticalBiasPercent + top + 0.5F);
                    bottom = widget.getHeight() + top;
                }

                // Variables are created only after top and bottom are known, then pinned to them.
                widget.mTop.mSolverVariable =
                        system.createObjectVariable(widget.mTop);
                widget.mBottom.mSolverVariable =
                        system.createObjectVariable(widget.mBottom);

                system.addEquality(widget.mTop.mSolverVariable
                        , top);
                system.addEquality(widget.mBottom.mSolverVariable
                        , bottom);
                if (widget.mBaselineDistance > 0
                        || widget.getVisibility()
                        == ConstraintWidget.GONE) {
                    widget.mBaseline.mSolverVariable =
                            system.createObjectVariable(widget.mBaseline);
                    system.addEquality(widget.mBaseline.mSolverVariable,
                            top
                                    + widget.mBaselineDistance);
                }
                widget.mVerticalResolution = ConstraintWidget.DIRECT;
                widget.setVerticalDimension(top, bottom);
            } else {
                // No variables are created, so the anchors keep any earlier mSolverVariable.
                widget.mVerticalResolution = ConstraintWidget.SOLVER;
            }
        } else if (widget.mTop.mTarget != null
                && widget.mTop.mTarget.mOwner == container) {
            // Reached only when mBottom has no target. Example: margin 20 and height 50 give 20
            // and 70.
            int top = widget.mTop.getMargin();
            int bottom = widget.getHeight() + top;

            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            system.addEquality(widget.mTop.mSolverVariable
                    , top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , bottom);
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        top
                                + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
            widget.setVerticalDimension(top, bottom);
        } else if (widget.mBottom.mTarget != null
                && widget.mBottom.mTarget.mOwner == container) {
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            // Example: container.getHeight() 600, margin 20 and height 100 give bottom 580 and top
            // 480.
            int bottom = container.getHeight() - widget.mBottom.getMargin();
            int top = bottom - widget.getHeight();

            system.addEquality(widget.mTop.mSolverVariable
                    , top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , bottom);
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        top
                                + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
            widget.setVerticalDimension(top, bottom);
        } else if (widget.mTop.mTarget != null
                && widget.mTop.mTarget.mOwner.mVerticalResolution == ConstraintWidget.DIRECT) {
            SolverVariable variable = widget.mTop.mTarget.mSolverVariable;
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            // Example: computedValue 200 and margin 10 give (int) 210.5 = 210.
            int top = (int) (variable.computedValue + widget.mTop.getMargin() + 0.5F);
            int bottom = widget.getHeight() + top;

            system.addEquality(widget.mTop.mSolverVariable
                    , top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , bottom);
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        top
                                + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
            widget.setVerticalDimension(top, bottom);
        } else if (widget.mBottom.mTarget != null
                && widget.mBottom.mTarget.mOwner.mVerticalResolution == ConstraintWidget.DIRECT) {
            SolverVariable variable = widget.mBottom.mTarget.mSolverVariable;
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            // Example: computedValue 500, margin 20 and height 80 give bottom (int) 480.5 = 480
            // and top 400.
            int bottom = (int) (variable.computedValue - widget.mBottom.getMargin() + 0.5F);
            int top = bottom - widget.getHeight();

            system.addEquality(widget.mTop.mSolverVariable
                    , top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , bottom);
            if (widget.mBaselineDistance > 0
                    || widget.getVisibility()
                    == ConstraintWidget.GONE) {
                widget.mBaseline.mSolverVariable =
                        system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable,
                        top
                                + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
            widget.setVerticalDimension(top, bottom);
        } else if (widget.mBaseline.mTarget != null
                && widget.mBaseline.mTarget.mOwner.mVerticalResolution == ConstraintWidget.DIRECT) {
            // top is the target's value minus mBaselineDistance, e.g. 120 and mBaselineDistance 14 give 106. Here mBaseline is
            // pinned whatever mBaselineDistance is.
            SolverVariable variable = widget.mBaseline.mTarget.mSolverVariable;
            widget.mTop.mSolverVariable =
                    system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable =
                    system.createObjectVariable(widget.mBottom);

            int top = (int) (variable.computedValue - widget.mBaselineDistance + 0.5F);
            int bottom = widget.getHeight() + top;

            system.addEquality(widget.mTop.mSolverVariable
                    , top);
            system.addEquality(widget.mBottom.mSolverVariable
                    , bottom);
            // Here mBaseline is created and pinned without the distance or visibility test the
            // other branches use.
            widget.mBaseline.mSolverVariable =
                    system.createObjectVariable(widget.mBaseline);
            system.addEquality(widget.mBaseline.mSolverVariable,
                    top
                            + widget.mBaselineDistance);
            widget.mVerticalResolution = ConstraintWidget.DIRECT;
            widget.setVerticalDimension(top, bottom);
        } else {
            // Nothing is placed when any of mBaseline, mTop or mBottom has a target.
            boolean hasBaseline = widget.mBaseline.mTarget != null;
            boolean hasTop = widget.mTop.mTarget != null;
            boolean hasBottom = widget.mBottom.mTarget != null;
            // A widget with a baseline target whose owner is not DIRECT also falls here and is
            // left unplaced.
            if (!hasBaseline && !hasTop && !hasBottom) {
                if (widget instanceof Guideline) {
                    Guideline guide = (Guideline) widget;
                    // Only a horizontal Guideline is placed on this axis.
                    if (guide.getOrientation() == Guideline.HORIZONTAL) {
                        widget.mTop.mSolverVariable =
                                system.createObjectVariable(widget.mTop);
                        widget.mBottom.mSolverVariable =
                                system.createObjectVariable(widget.mBottom);

                        float position;
                        // Example with getHeight() 600: relative end 100 gives 500, percent 0.5
                        // gives 300.
                        if (guide.getRelativeBegin() != -1) {
                            position = guide.getRelativeBegin();
                        } else if (guide.getRelativeEnd() != -1) {
                            position = container.getHeight() - guide.getRelativeEnd();
                        } else {
                            float height = container.getHeight();
                            position = guide.getRelativePercent() * height;
                        }
                        int value = (int) (position + 0.5F);

                        system.addEquality(widget.mTop.mSolverVariable
                                , value);
                        system.addEquality(widget.mBottom.mSolverVariable
                                , value);
                        widget.mVerticalResolution = ConstraintWidget.DIRECT;
                        widget.mHorizontalResolution = ConstraintWidget.DIRECT;
                        widget.setVerticalDimension(value, value);
                        // The guideline spans the full container width at zero height, and both
                        // axes are marked DIRECT.
                        widget.setHorizontalDimension(0, container.getWidth());
                    }
                } else {
                    widget.mTop.mSolverVariable =
                            system.createObjectVariable(widget.mTop);
                    widget.mBottom.mSolverVariable =
                            system.createObjectVariable(widget.mBottom);

                    // A widget with no targets keeps its current getY() as top, with its own
                    // height.
                    int top = widget.getY();
                    int bottom = widget.getHeight() + top;

                    system.addEquality(widget.mTop.mSolverVariable
                            , top);
                    system.addEquality(widget.mBottom.mSolverVariable
                            , bottom);
                    if (widget.mBaselineDistance > 0
                            || widget.getVisibility()
                            == ConstraintWidget.GONE) {
                        widget.mBaseline.mSolverVariable =
                                system.createObjectVariable(widget.mBaseline);
                        system.addEquality(widget.mBaseline.mSolverVariable,
                                top
                                        + widget.mBaselineDistance);
                    }
                    // As in resolveHorizontal, no setVerticalDimension call follows for this free
                    // widget.
                    widget.mVerticalResolution = ConstraintWidget.DIRECT;
                }
            }
        }
    }
}
