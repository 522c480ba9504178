package com.syronor.knowction;

import android.support.constraint.solver.SolverVariable;
import android.support.constraint.solver.widgets.ConstraintWidget;

/**
 * Writes fixed positions into a LinearSystem through addEquality, for chains and for single
 * widgets. The plain methods work on com1, con, cOn, AUX() and aux. The Alt methods do the same on
 * Com1, Con, COn, COn() and Aux, and also keep coN at top plus pRn.
 */
public class ChainLayout {
    /**
     * Spreads the chain that starts at widget up to an end taken from the last widget's cOn
     * target. With widgetCount 0 the gaps before, between and after the widgets are equal. Any
     * other widgetCount divides the free space into margin, and the first widget starts at 0.
     * Widgets whose AUx() is 8 take no space.
     */
    static void distributeChain(ChainHost container,
                                LinearSystem system,
                                int widgetCount,
                                ConstraintWidget widget) {
        int totalSize = 0;
        int nonGoneWidgets = 0;
        float totalWeights = 0;
        ConstraintWidget lastWidget = null;
        ConstraintWidget next;

        // measure the chain: fixed sizes with their margins, weights of stretched widgets
        for (ConstraintWidget chainWidget = widget; chainWidget != null; chainWidget = next) {
            // 8: gone
            if (chainWidget.AUx() != 8) {
                nonGoneWidgets++;
                if (chainWidget.com1
                        != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    totalSize += chainWidget.AUX()
                            + (chainWidget.con.aUx != null ? chainWidget.con.AUx() : 0)
                            + (chainWidget.cOn.aUx != null ? chainWidget.cOn.AUx() : 0);
                } else {
                    totalWeights += chainWidget.com3;
                }
            }
            // The next widget is the owner of cOn's target; a widget with no cOn target ends the
            // chain.
            next = chainWidget.cOn.aUx != null ? chainWidget.cOn.aUx.aux : null;
            // the chain ends where the next widget does not point back
            if (next != null
                    && (next.con.aUx == null
                    || next.con.aUx.aux != chainWidget)) {
                next = null;
            }
            lastWidget = chainWidget;
        }

        int end = 0;
        if (lastWidget != null) {
            // end stays 0 when the last widget has no cOn target, so available becomes minus
            // totalSize.
            end = lastWidget.cOn.aUx != null ? lastWidget.cOn.aUx.aux.AuX() : 0;
            // A chain that ends on the container takes its end from container.NUl() instead of the
            // target's AuX().
            if (lastWidget.cOn.aUx != null
                    && lastWidget.cOn.aUx.aux == container) {
                end = container.NUl();
            }
        }
        float available = (float) end - totalSize;
        // Equal gaps: end 300, totalSize 200 and three visible widgets give available 100 and a
        // gap of 25 on each of the four sides. The divisor is at least 1.
        float current_position = available / (nonGoneWidgets + 1);
        float margin;

        if (widgetCount == 0) {
            margin = current_position;
        } else {
            // With widgetCount 2 and available 100, margin is 50. This is also the span a
            // MATCH_CONSTRAINT widget gets when no weights are summed.
            margin = available / widgetCount;
            current_position = 0;
        }

        ConstraintWidget widget_orientation = widget;
        while (widget_orientation != null) {
            int bef = 0;
            if (widget_orientation.con.aUx != null) {
                bef = widget_orientation.con.AUx();
            }
            int aft = 0;
            if (widget_orientation.cOn.aUx != null) {
                aft = widget_orientation.cOn.AUx();
            }
            if (widget_orientation.AUx() != 8) {
                float start = current_position + bef;
                // Adding 0.5 before the int cast rounds halves up for non-negative positions, e.g.
                // 12.5 becomes 13.
                system.addEquality(widget_orientation.con.AuX,
                        (int) (0.5F + start));

                float new_end;
                if (widget_orientation.com1
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    // When the com3 values sum to 0, each stretched widget gets margin less its
                    // own bef and aft.
                    if (totalWeights == 0) {
                        new_end = (margin - bef - aft + start);
                    } else {
                        // Weighted share: com3 values 1 and 3 with available 100 give 25 and 75,
                        // each less bef and aft.
                        new_end = (widget_orientation.com3 * available / totalWeights - bef
                                - aft + start);
                    }
                } else {
                    new_end = widget_orientation.AUX() + start;
                }
                system.addEquality(widget_orientation.cOn.AuX,
                        (int) (0.5F + new_end));
                if (widgetCount == 0) {
                    // Only in the equal-gap mode does a gap follow each widget; otherwise widgets
                    // sit back to back with their margins.
                    new_end += margin;
                }
                current_position = new_end + aft;
            } else {
                // A gone widget gets both anchors at one point, half a margin back:
                // current_position 50 and margin 20 give 40. current_position does not move.
                float position = current_position - margin / 2.0F;
                system.addEquality(widget_orientation.con.AuX,
                        (int) (0.5F + position));
                system.addEquality(widget_orientation.cOn.AuX,
                        (int) (position + 0.5F));
            }
            next = null;
            if (widget_orientation.cOn.aUx != null) {
                next = widget_orientation.cOn.aUx.aux;
            }

            if (next != null
                    && next.con.aUx != null
                    && next.con.aUx.aux != widget_orientation) {
                next = null;
            }

            // The container can be the last cOn target, but it must not be positioned as a chain
            // member.
            if (next == container) {
                next = null;
            }
            widget_orientation = next;
        }
    }

    /**
     * Pins MATCH_PARENT widgets to the container edges less their margins. It does this first
     * along con and cOn against container.AUX(), then along Con and COn against container.COn().
     * Each block sets aux or Aux to 2.
     */
    static void
    applyMatchParent(ChainHost container,
                     LinearSystem system,
                     ConstraintWidget widget) {
        // match parent only applies when the parent does not wrap its content
        if ((container.com1
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.com1
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            // The new variables must be stored in AuX before the equalities, which read AuX.
            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            int parent_left = widget.con.AUx;
            // Example: container.AUX() 400 and margins of 16 give 16 and 384.
            int parent_right = container.AUX() - widget.cOn.AUx;

            system.addEquality(widget.con.AuX
                    , parent_left);
            system.addEquality(widget.cOn.AuX
                    , parent_right);

            widget.aUx(parent_left, parent_right);
            widget.aux = 2;
        }
        // match parent only applies when the parent does not wrap its content
        if ((container.Com1
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.Com1
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int parent_top = widget.Con.AUx;
            int parent_bottom = container.COn()
                    - widget.COn.AUx;

            system.addEquality(widget.Con.AuX
                    , parent_top);
            system.addEquality(widget.COn.AuX
                    , parent_bottom);
            // coN is pinned at parent_top plus pRn only when pRn is positive or the widget is
            // gone.
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        parent_top
                                + widget.pRn);
            }

            widget.AUx(parent_top, parent_bottom);
            widget.Aux = 2;
        }
    }

    /**
     * Tries to fix con and cOn at constant positions, and the order of the branches matters.
     * MATCH_CONSTRAINT widgets, and widgets anchored on both sides to anything but the container,
     * only get aux 1 and no equalities. aux 2 lets widgets anchored to this one take the branches
     * that read its AuX value.
     */
    static void resolveWidget(ChainHost container,
                              LinearSystem system,
                              ConstraintWidget widget) {
        if (widget.com1
                == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            widget.aux = 1;
        } else if ((container.com1
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.com1
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            int parent_left = widget.con.AUx;
            int parent_right = container.AUX() - widget.cOn.AUx;

            system.addEquality(widget.con.AuX
                    , parent_left);
            system.addEquality(widget.cOn.AuX
                    , parent_right);

            widget.aUx(parent_left, parent_right);
            widget.aux = 2;
        } else if (widget.con.aUx != null
                && widget.cOn.aUx != null) {
            if (widget.con.aUx.aux == container
                    && widget.cOn.aUx.aux == container) {
                int left = widget.con.AUx();
                int rightMargin = widget.cOn.AUx();
                int right;
                // A MATCH_CONSTRAINT container stretches the widget to the container's AUX() minus
                // the right margin.
                if (container.com1
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    right = container.AUX() - rightMargin;
                } else {
                    // Bias example: AUX() 400, left 10, rightMargin 10, width 100 and pRN 0.5
                    // leave 280 free, so left becomes 150 and right 250.
                    int width = widget.AUX();
                    // place the widget inside the parent by its bias
                    left += (int) ((container.AUX() - left - rightMargin - width) * widget.pRN + 0.5F);
                    right = widget.AUX() + left;
                }

                widget.con.AuX =
                        system.createVariable(widget.con);
                widget.cOn.AuX =
                        system.createVariable(widget.cOn);

                system.addEquality(widget.con.AuX
                        , left);
                system.addEquality(widget.cOn.AuX
                        , right);
                widget.aux = 2;
                widget.aUx(left, right);
            } else {
                widget.aux = 1;
            }
        } else if (widget.con.aUx != null
                && widget.con.aUx.aux == container) {
            int left = widget.con.AUx();
            int right = widget.AUX() + left;

            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            system.addEquality(widget.con.AuX
                    , left);
            system.addEquality(widget.cOn.AuX
                    , right);
            widget.aux = 2;
            widget.aUx(left, right);
        } else if (widget.cOn.aUx != null
                && widget.cOn.aUx.aux == container) {
            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            // Example: container.AUX() 400, margin 16 and width 100 give right 384 and left 284.
            int right = container.AUX() - widget.cOn.AUx();
            int left = right - widget.AUX();

            system.addEquality(widget.con.AuX
                    , left);
            system.addEquality(widget.cOn.AuX
                    , right);
            widget.aux = 2;

            widget.aUx(left, right);
        } else if (widget.con.aUx != null
                && widget.con.aUx.aux.aux == 2) {
            // The target's owner has aux 2, so the AUx of its AuX is read as a fixed position.
            // left is that value plus the margin, rounded.
            SolverVariable variable = widget.con.aUx.AuX;
            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            int left = (int) (variable.AUx + widget.con.AUx() + 0.5F);
            int right = widget.AUX() + left;

            system.addEquality(widget.con.AuX
                    , left);
            system.addEquality(widget.cOn.AuX
                    , right);
            widget.aux = 2;
            widget.aUx(left, right);
        } else if (widget.cOn.aUx != null
                && widget.cOn.aUx.aux.aux == 2) {
            SolverVariable variable = widget.cOn.aUx.AuX;
            widget.con.AuX =
                    system.createVariable(widget.con);
            widget.cOn.AuX =
                    system.createVariable(widget.cOn);

            // Mirror case: right is the target's value minus the margin.
            int right = (int) (variable.AUx - widget.cOn.AUx() + 0.5F);
            int left = right - widget.AUX();

            system.addEquality(widget.con.AuX
                    , left);
            system.addEquality(widget.cOn.AuX
                    , right);
            widget.aux = 2;
            widget.aUx(left, right);
        } else {
            // Only a widget with neither a con nor a cOn target is placed here. One-sided widgets
            // whose target is unresolved are left alone.
            boolean hasLeft = widget.con.aUx != null;
            boolean hasRight = widget.cOn.aUx != null;
            if (!hasLeft && !hasRight) {
                if (widget instanceof GuideWidget) {
                    GuideWidget guide = (GuideWidget) widget;
                    if (guide.getOrientation() == 1) {
                        widget.con.AuX =
                                system.createVariable(widget.con);
                        widget.cOn.AuX =
                                system.createVariable(widget.cOn);

                        float position;
                        // -1 marks an unset relative begin or end. Begin wins over end, and end
                        // wins over percent. Example: percent 0.25 of 400 gives 100.
                        if (guide.getRelativeBegin() != -1) {
                            position = guide.getRelativeBegin();
                        } else if (guide.getRelativeEnd() != -1) {
                            position = container.AUX() - guide.getRelativeEnd();
                        } else {
                            float width = container.AUX();
                            position = guide.getRelativePercent() * width;
                        }
                        int value = (int) (position + 0.5F);

                        system.addEquality(widget.con.AuX
                                , value);
                        system.addEquality(widget.cOn.AuX
                                , value);
                        // Both anchors share value, both aux and Aux become 2, and AUx receives 0
                        // and container.COn().
                        widget.aux = 2;
                        widget.Aux = 2;
                        widget.aUx(value, value);
                        widget.AUx(0, container.COn());
                    }
                } else {
                    widget.con.AuX =
                            system.createVariable(widget.con);
                    widget.cOn.AuX =
                            system.createVariable(widget.cOn);

                    // A widget with no targets keeps its current AuX() as left.
                    int left = widget.AuX();
                    int right = widget.AUX() + left;

                    system.addEquality(widget.con.AuX
                            , left);
                    system.addEquality(widget.cOn.AuX
                            , right);
                    widget.aux = 2;
                }
            }
        }
    }

    /**
     * Same algorithm as distributeChain, run on Com1, Con, COn, COn() and Com3, with the container
     * end taken from nuL().
     */
    static void distributeChainAlt(ChainHost container,
                                   LinearSystem system,
                                   int widgetCount,
                                   ConstraintWidget widget) {
        int totalSize = 0;
        int nonGoneWidgets = 0;
        float totalWeights = 0;
        ConstraintWidget lastWidget = null;
        ConstraintWidget next;

        // measure the chain: fixed sizes with their margins, weights of stretched widgets
        for (ConstraintWidget chainWidget = widget; chainWidget != null; chainWidget = next) {
            // 8: gone
            if (chainWidget.AUx() != 8) {
                nonGoneWidgets++;
                if (chainWidget.Com1
                        != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    totalSize += chainWidget.COn()
                            + (chainWidget.Con.aUx != null ? chainWidget.Con.AUx() : 0)
                            + (chainWidget.COn.aUx != null ? chainWidget.COn.AUx() : 0);
                } else {
                    totalWeights += chainWidget.Com3;
                }
            }
            next = chainWidget.COn.aUx != null ? chainWidget.COn.aUx.aux : null;
            // the chain ends where the next widget does not point back
            if (next != null
                    && (next.Con.aUx == null
                    || next.Con.aUx.aux != chainWidget)) {
                next = null;
            }
            lastWidget = chainWidget;
        }

        int end = 0;
        if (lastWidget != null) {
            end = lastWidget.COn.aUx != null ? lastWidget.COn.aUx.aux.AuX() : 0;
            if (lastWidget.COn.aUx != null
                    && lastWidget.COn.aUx.aux == container) {
                end = container.nuL();
            }
        }
        float available = (float) end - totalSize;
        float current_position = available / (nonGoneWidgets + 1);
        float margin;

        if (widgetCount == 0) {
            margin = current_position;
        } else {
            margin = available / widgetCount;
            current_position = 0;
        }

        ConstraintWidget widget_orientation = widget;
        while (widget_orientation != null) {
            int bef = 0;
            if (widget_orientation.Con.aUx != null) {
                bef = widget_orientation.Con.AUx();
            }
            int aft = 0;
            if (widget_orientation.COn.aUx != null) {
                aft = widget_orientation.COn.AUx();
            }
            if (widget_orientation.AUx() != 8) {
                float start = current_position + bef;
                system.addEquality(widget_orientation.Con.AuX,
                        (int) (0.5F + start));

                float new_end;
                if (widget_orientation.Com1
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    if (totalWeights == 0) {
                        new_end = (margin - bef - aft + start);
                    } else {
                        new_end = (widget_orientation.Com3 * available / totalWeights - bef
                                - aft + start);
                    }
                } else {
                    new_end = widget_orientation.COn() + start;
                }
                system.addEquality(widget_orientation.COn.AuX,
                        (int) (0.5F + new_end));
                if (widgetCount == 0) {
                    new_end += margin;
                }
                current_position = new_end + aft;
            } else {
                float position = current_position - margin / 2.0F;
                system.addEquality(widget_orientation.Con.AuX,
                        (int) (0.5F + position));
                system.addEquality(widget_orientation.COn.AuX,
                        (int) (position + 0.5F));
            }
            next = null;
            if (widget_orientation.COn.aUx != null) {
                next = widget_orientation.COn.aUx.aux;
            }

            if (next != null
                    && next.Con.aUx != null
                    && next.Con.aUx.aux != widget_orientation) {
                next = null;
            }

            if (next == container) {
                next = null;
            }
            widget_orientation = next;
        }
    }

    /**
     * Counterpart of resolveWidget on Con and COn, with Aux as the marker. Each branch that fixes
     * top also pins coN at top plus pRn when pRn is positive or the widget is gone.
     */
    static void resolveWidgetAlt(ChainHost container,
                                 LinearSystem system,
                                 ConstraintWidget widget) {
        if (widget.Com1
                == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            widget.Aux = 1;
        } else if ((container.Com1
                != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)
                && (widget.Com1
                == ConstraintWidget.DimensionBehaviour.MATCH_PARENT)) {
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int parent_top = widget.Con.AUx;
            int parent_bottom = container.COn()
                    - widget.COn.AUx;

            system.addEquality(widget.Con.AuX
                    , parent_top);
            system.addEquality(widget.COn.AuX
                    , parent_bottom);
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        parent_top
                                + widget.pRn);
            }

            widget.AUx(parent_top, parent_bottom);
            widget.Aux = 2;
        } else if (widget.Con.aUx != null
                && widget.COn.aUx != null) {
            if (widget.Con.aUx.aux == container
                    && widget.COn.aUx.aux == container) {
                int top = widget.Con.AUx();
                int bottomMargin = widget.COn.AUx();
                int bottom;
                if (container.Com1
                        == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    bottom = widget.COn() + top;
                } else {
                    // Bias example: container.COn() 600, top 20, bottomMargin 20, height 100 and
                    // PRN 0.25 leave 460 free, so top becomes 135.
                    int height = widget.COn();
                    // place the widget inside the parent by its bias
                    top = (int) ((container.COn() - top - bottomMargin - height) * widget.PRN + top + 0.5F);
                    bottom = widget.COn() + top;
                }

                widget.Con.AuX =
                        system.createVariable(widget.Con);
                widget.COn.AuX =
                        system.createVariable(widget.COn);

                system.addEquality(widget.Con.AuX
                        , top);
                system.addEquality(widget.COn.AuX
                        , bottom);
                if (widget.pRn > 0
                        || widget.AUx()
                        == 8) {
                    widget.coN.AuX =
                            system.createVariable(widget.coN);
                    system.addEquality(widget.coN.AuX,
                            top
                                    + widget.pRn);
                }
                widget.Aux = 2;
                widget.AUx(top, bottom);
            } else {
                widget.Aux = 1;
            }
        } else if (widget.Con.aUx != null
                && widget.Con.aUx.aux == container) {
            int top = widget.Con.AUx();
            int bottom = widget.COn() + top;

            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            system.addEquality(widget.Con.AuX
                    , top);
            system.addEquality(widget.COn.AuX
                    , bottom);
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        top
                                + widget.pRn);
            }
            widget.Aux = 2;
            widget.AUx(top, bottom);
        } else if (widget.COn.aUx != null
                && widget.COn.aUx.aux == container) {
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int bottom = container.COn() - widget.COn.AUx();
            int top = bottom - widget.COn();

            system.addEquality(widget.Con.AuX
                    , top);
            system.addEquality(widget.COn.AuX
                    , bottom);
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        top
                                + widget.pRn);
            }
            widget.Aux = 2;
            widget.AUx(top, bottom);
        } else if (widget.Con.aUx != null
                && widget.Con.aUx.aux.Aux == 2) {
            SolverVariable variable = widget.Con.aUx.AuX;
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int top = (int) (variable.AUx + widget.Con.AUx() + 0.5F);
            int bottom = widget.COn() + top;

            system.addEquality(widget.Con.AuX
                    , top);
            system.addEquality(widget.COn.AuX
                    , bottom);
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        top
                                + widget.pRn);
            }
            widget.Aux = 2;
            widget.AUx(top, bottom);
        } else if (widget.COn.aUx != null
                && widget.COn.aUx.aux.Aux == 2) {
            SolverVariable variable = widget.COn.aUx.AuX;
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int bottom = (int) (variable.AUx - widget.COn.AUx() + 0.5F);
            int top = bottom - widget.COn();

            system.addEquality(widget.Con.AuX
                    , top);
            system.addEquality(widget.COn.AuX
                    , bottom);
            if (widget.pRn > 0
                    || widget.AUx()
                    == 8) {
                widget.coN.AuX =
                        system.createVariable(widget.coN);
                system.addEquality(widget.coN.AuX,
                        top
                                + widget.pRn);
            }
            widget.Aux = 2;
            widget.AUx(top, bottom);
        } else if (widget.coN.aUx != null
                && widget.coN.aUx.aux.Aux == 2) {
            // top is the target's value minus pRn, e.g. 120 and pRn 14 give 106. Here coN is
            // pinned whatever pRn is.
            SolverVariable variable = widget.coN.aUx.AuX;
            widget.Con.AuX =
                    system.createVariable(widget.Con);
            widget.COn.AuX =
                    system.createVariable(widget.COn);

            int top = (int) (variable.AUx - widget.pRn + 0.5F);
            int bottom = widget.COn() + top;

            system.addEquality(widget.Con.AuX
                    , top);
            system.addEquality(widget.COn.AuX
                    , bottom);
            widget.coN.AuX =
                    system.createVariable(widget.coN);
            system.addEquality(widget.coN.AuX,
                    top
                            + widget.pRn);
            widget.Aux = 2;
            widget.AUx(top, bottom);
        } else {
            // Nothing is placed when any of coN, Con or COn has a target.
            boolean hasBaseline = widget.coN.aUx != null;
            boolean hasTop = widget.Con.aUx != null;
            boolean hasBottom = widget.COn.aUx != null;
            if (!hasBaseline && !hasTop && !hasBottom) {
                if (widget instanceof GuideWidget) {
                    GuideWidget guide = (GuideWidget) widget;
                    if (guide.getOrientation() == 0) {
                        widget.Con.AuX =
                                system.createVariable(widget.Con);
                        widget.COn.AuX =
                                system.createVariable(widget.COn);

                        float position;
                        if (guide.getRelativeBegin() != -1) {
                            position = guide.getRelativeBegin();
                        } else if (guide.getRelativeEnd() != -1) {
                            position = container.COn() - guide.getRelativeEnd();
                        } else {
                            float height = container.COn();
                            position = guide.getRelativePercent() * height;
                        }
                        int value = (int) (position + 0.5F);

                        system.addEquality(widget.Con.AuX
                                , value);
                        system.addEquality(widget.COn.AuX
                                , value);
                        widget.Aux = 2;
                        widget.aux = 2;
                        widget.AUx(value, value);
                        widget.aUx(0, container.AUX());
                    }
                } else {
                    widget.Con.AuX =
                            system.createVariable(widget.Con);
                    widget.COn.AuX =
                            system.createVariable(widget.COn);

                    int top = widget.aUX();
                    int bottom = widget.COn() + top;

                    system.addEquality(widget.Con.AuX
                            , top);
                    system.addEquality(widget.COn.AuX
                            , bottom);
                    if (widget.pRn > 0
                            || widget.AUx()
                            == 8) {
                        widget.coN.AuX =
                                system.createVariable(widget.coN);
                        system.addEquality(widget.coN.AuX,
                                top
                                        + widget.pRn);
                    }
                    widget.Aux = 2;
                }
            }
        }
    }
}
