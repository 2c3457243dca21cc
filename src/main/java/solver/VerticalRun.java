/*
 * Works out a widget's vertical placement: its top, bottom and baseline positions and its height,
 * each held in a node of a dependency graph. update() runs first and builds that graph. It sets
 * the height directly when the widget is measured, fixed, or match-parent inside a fixed parent.
 * It then links top, bottom and baseline to the nodes their anchors target, and registers percent
 * or ratio dependencies for match-constraint heights. apply() then derives whatever is still open,
 * taking the height from the parent or the horizontal size and the ends from targets, margins and
 * bias. applyToWidget() writes the resolved top back to the widget, and reset() or
 * resetFinalResolution() clear the nodes before another pass.
 */
package solver;

import r.ConstraintAnchor;
import r.ConstraintWidget;
import r.Guideline;

public class VerticalRun extends WidgetRun {


    /**
     * Baseline position node; update() links it below top by the widget's baseline distance when
     * the widget has a baseline.
     */
    public ViewFrame baseline = new ViewFrame(this);
    /**
     * Created by update() only when the height is unresolved and the widget has a baseline;
     * otherwise it stays null and is still passed as the dependency when the baseline is linked.
     */
    public DimensionNode baselineDimension = null;

    public VerticalRun(ConstraintWidget widget) {
        super(widget);
        top.side = ViewFrame.Side.TOP;
        bottom.side = ViewFrame.Side.BOTTOM;
        baseline.side = ViewFrame.Side.BASELINE;
        // Orientation 1 is used for this vertical run; anchors 2, 3 and 4 of the widget serve as
        // its top, bottom and baseline throughout this class.
        this.orientation = 1;
    }

    @Override
    public void apply(Dependency dependency) {
        // update() sets alignment to CENTER when both top and bottom are constrained outside a
        // chain; that case centers between the two anchors and returns at once, skipping the
        // height and end steps below.
        switch (this.alignment) {
            case END: {
                applyEnd(dependency);
                break;
            }
            case START: {
                applyStart(dependency);
                break;
            }
            case CENTER:{
                centerBetween(dependency, widget.anchors[2], widget.anchors[3], 1);
                return;
            }
            default:{

            }
        }
        // then we check the dimension
        if (dimension.ready && !dimension.resolved
                && this.behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            // Height still open under match-constraint: mode 2 takes a share of the parent's
            // resolved height, and mode 3 derives the height from the resolved horizontal size and
            // the dimension ratio; if the source is not yet resolved, nothing happens.
            int matchDefaultHeight = widget.matchDefaultHeight;
            switch (matchDefaultHeight) {
                case 2: {
                    ConstraintWidget parent = widget.getParent();
                    if (parent != null) {
                        ViewFrame parentRef = parent.verticalRun.dimension;
                        if (parentRef.resolved) {
                            float percent = widget.heightPercent;
                            // Adding 0.5 before the int cast rounds to nearest, e.g. parent 600 at
                            // 0.333 gives 199.8 + 0.5 = 200.3, so 200.
                            int value = (int) (0.5f + parentRef.value * percent);
                            dimension.resolve(value);
                        }
                    }
                    break;
                }

                case 3:
                    // dimension ratio
                    if (widget.horizontalRun.dimension.resolved) {
                        int dimensionRatioSide = widget.getDimensionRatioSide();
                        float ratio;
                        int v = 0;
                        // Side 0 multiplies the width by the ratio and sides -1 and 1 divide by
                        // it, e.g. width 300 and ratio 1.5 give 450 or 200.
                        switch (dimensionRatioSide) {
                            case 0:
                                v = (int) (widget.horizontalRun.dimension.value * widget.getDimensionRatio() + 0.5f);
                                break;
                            case -1:
                                ratio = widget.horizontalRun.dimension.value / widget.getDimensionRatio();
                                v = (int) (ratio + 0.5f);
                                break;
                            case 1:
                                ratio = widget.horizontalRun.dimension.value / widget.getDimensionRatio();
                                v = (int) (ratio + 0.5f);
                                break;
                        }
                        dimension.resolve(v);
                    }
            }
        }

        if (this.top.ready && this.bottom.ready) {
            // All three values are already fixed, so there is nothing left to derive.
            if (this.top.resolved && this.bottom.resolved && this.dimension.resolved) {
                return;
            }
            // Stretched match-constraint (default mode 0, not in a chain): each end sits at its
            // first target plus margin, and the height is the gap. For example, top target 100
            // with margin 8 and bottom target 500 with margin -8 give 108, 492 and a height of
            // 384.
            if (!this.dimension.resolved && this.behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.widget.matchDefaultWidth == 0 && !this.widget.isInChain()) {
                ViewFrame topTarget = this.top.targets.get(0);
                ViewFrame bottomTarget = this.bottom.targets.get(0);
                int top = topTarget.value + this.top.margin;
                int bottom = bottomTarget.value + this.bottom.margin;
                this.top.resolve(top);
                this.bottom.resolve(bottom);
                this.dimension.resolve(bottom - top);
                return;
            }


            // In resolution stage 1 the same span is used but capped at maxDimension, e.g. a span
            // of 400 with a max of 300 resolves to 300.
            if (!this.dimension.resolved && this.behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && this.resolutionStage == 1 && this.top.targets.size() > 0 && this.bottom.targets.size() > 0) {
                ViewFrame topTarget = this.top.targets.get(0);
                ViewFrame bottomTarget2 = this.bottom.targets.get(0);
                int top2 = topTarget.value + this.top.margin;
                int bottom2 = bottomTarget2.value + this.bottom.margin;
                int height = bottom2 - top2;
                if (height < this.dimension.maxDimension) {
                    this.dimension.resolve(height);
                } else {
                    this.dimension.resolve(this.dimension.maxDimension);
                }
            }


            // With the height known, bias places the widget in the free space: top 100, bottom
            // 500, height 200, bias 0.5 give (int)(100.5 + 200*0.5) = 200 and bottom 400.
            if (this.dimension.resolved) {
                if (this.top.targets.size() > 0 && this.bottom.targets.size() > 0) {
                    ViewFrame topTarget = this.top.targets.get(0);
                    ViewFrame bottomTarget3 = this.bottom.targets.get(0);
                    int top3 = topTarget.value + this.top.margin;
                    int bottom3 = bottomTarget3.value + this.bottom.margin;
                    float bias = this.widget.getBias();
                    // Both ends target the same node, so margins are dropped and bias is forced to
                    // 0.5, centering on that point: target 300 with height 100 gives top 250 and
                    // bottom 350.
                    if (topTarget == bottomTarget3) {
                        top3 = topTarget.value;
                        bottom3 = bottomTarget3.value;
                        bias = 0.5f;
                    }
                    this.top.resolve((int) (top3 + 0.5f + (((bottom3 - top3) - this.dimension.value) * bias)));
                    this.bottom.resolve(this.top.value + this.dimension.value);
                }
            }
        }
    }

    @Override
    public void update() {

        // A measured widget's height is taken as final before anything else is decided.
        if (widget.measured) {
            dimension.resolve(widget.getHeight());
        }

        if (!dimension.resolved) {
            // behavior is read only in this branch; when the height is already resolved, it keeps
            // whatever value it held before this call.
            behavior = widget.getDimensionBehaviour();
            if (widget.hasBaseline()) {
                baselineDimension = new BaselineDimensionNode(this);
            }

            if (behavior != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {

                // Match-parent in a fixed parent: the height is the parent height minus both
                // margins, e.g. 800 - 16 - 24 = 760. Bottom's offset is negated so it sits above
                // the parent's bottom, and the early return skips all anchor linking below.
                if (behavior == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
                    ConstraintWidget parent = widget.getParent();
                    if (parent != null && parent.getDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED) {
                        int v = parent.getHeight() - widget.anchors[2].getMargin() - widget.anchors[3].getMargin();
                        link(top, parent.verticalRun.top, widget.anchors[2].getMargin());
                        link(bottom, parent.verticalRun.bottom, -widget.anchors[3].getMargin());
                        dimension.resolve(v);
                        return;
                    }
                }

                if (behavior == ConstraintWidget.DimensionBehaviour.FIXED) {
                    dimension.resolve(widget.getHeight());
                }
            }
        } else {
            if (behavior == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
                ConstraintWidget parent = widget.getParent();
                if (parent != null && parent.getDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED) {
                    link(top, parent.verticalRun.top, widget.anchors[2].getMargin());
                    link(bottom, parent.verticalRun.bottom, -widget.anchors[3].getMargin());
                    return;
                }
            }
        }

        // Resolved and measured: the ends are linked with plain offsets instead of dependencies on
        // the height node, and every case returns, so the general linking below is not reached.
        if (dimension.resolved) {
            if (widget.measured) {
                ConstraintAnchor[] constraintAnchors = widget.anchors;
                ConstraintAnchor topAnchor = constraintAnchors[2];
                ConstraintAnchor bottomAnchor = constraintAnchors[3];
                if (topAnchor.target != null && bottomAnchor.target != null) {
                    if (widget.isInChain()) {
                        // In a chain, only the margins are stored here; no links are made for top
                        // or bottom.
                        top.margin = constraintAnchors[2].getMargin();
                        bottom.margin = -constraintAnchors[3].getMargin();
                    } else {
                        ViewFrame after = findTargetNode(topAnchor);
                        ViewFrame before = findTargetNode(bottomAnchor);
                        if (after != null) {
                            link(top, after, constraintAnchors[2].getMargin());
                        }
                        if (before != null) {
                            link(bottom, before, -constraintAnchors[3].getMargin());
                        }
                        top.supported = true;
                        bottom.supported = true;
                    }
                    if (widget.hasBaseline()) {
                        link(baseline, top, widget.getBaselineDistance());
                    }
                    return;
                }
                if (topAnchor.target != null) {
                    ViewFrame before = findTargetNode(topAnchor);
                    if (before != null) {
                        link(top, before, constraintAnchors[2].getMargin());
                        // Bottom is placed at top plus the already known height.
                        link(bottom, top, dimension.value);
                        if (widget.hasBaseline()) {
                            link(baseline, top, widget.getBaselineDistance());
                        }
                    }
                    return;
                } else if (bottomAnchor.target != null) {
                    ViewFrame after = findTargetNode(bottomAnchor);
                    if (after != null) {
                        link(bottom, after, -constraintAnchors[3].getMargin());
                        // Top is placed above bottom by the known height.
                        link(top, bottom, -dimension.value);
                    }
                    if (widget.hasBaseline()) {
                        link(baseline, top, widget.getBaselineDistance());
                    }
                    return;
                } else if (constraintAnchors[4].target != null) {
                    ViewFrame before = findTargetNode(constraintAnchors[4]);
                    if (before != null) {
                        link(baseline, before, 0);
                        // Baseline copies its target, and top sits above it by the baseline
                        // distance.
                        link(top, baseline, -widget.getBaselineDistance());
                        link(bottom, top, dimension.value);
                    }
                    return;
                } else {
                    // Free floating: top is offset from the parent's top by getOffset(). This is
                    // skipped for guidelines, for widgets without a parent, and when the center
                    // anchor has a target.
                    if (!(widget instanceof Guideline) && widget.getParent() != null && widget.getAnchor(ConstraintAnchor.Type.CENTER).target == null) {
                        ViewFrame before = widget.getParent().verticalRun.top;
                        link(top, before, widget.getOffset());
                        link(bottom, top, dimension.value);
                        if (widget.hasBaseline()) {
                            link(baseline, top, widget.getBaselineDistance());
                        }
                    }
                    return;
                }
            }
        }

        // Unresolved match-constraint height: the height node is made to wait on the parent's
        // height (mode 2) or on the horizontal size (mode 3), with top and bottom added as its
        // dependents. Mode 3 is skipped in a chain or when the width is also in mode 3.
        if (!dimension.resolved && behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            int matchDefaultHeight = widget.matchDefaultHeight;
            switch (matchDefaultHeight) {
                case 2: {
                    ConstraintWidget parent = widget.getParent();
                    if (parent != null) {
                        ViewFrame parentRef = parent.verticalRun.dimension;
                        dimension.targets.add(parentRef);
                        parentRef.dependents.add(dimension);
                        dimension.supported = true;
                        dimension.dependents.add(top);
                        dimension.dependents.add(bottom);
                    }
                    break;
                }

                case 3: {
                    // dimension ratio!
                    if (!widget.isInChain() && widget.matchDefaultWidth != 3) {
                        ViewFrame refDimension = widget.horizontalRun.dimension;
                        dimension.targets.add(refDimension);
                        refDimension.dependents.add(dimension);
                        dimension.supported = true;
                        dimension.dependents.add(top);
                        dimension.dependents.add(bottom);
                    }
                    break;
                }

                default:{
                }
            }
        } else {
            // Otherwise the height node itself is registered with this run.
            dimension.addRun(this);
        }


        ConstraintAnchor[] anchors = widget.anchors;
        ConstraintAnchor topAnchor = anchors[2];
        ConstraintAnchor bottomAnchor = anchors[3];
        // TOP+BOTTOM
        if (topAnchor.target != null && (bottomAnchor.target != null)) {
            // Both ends constrained: in a chain only the margins are kept; otherwise this run is
            // added to both target nodes and CENTER makes apply() place it between them.
            if (widget.isInChain()) {
                top.margin = anchors[2].getMargin();
                bottom.margin = -anchors[3].getMargin();
            } else {
                ViewFrame after = findTargetNode(topAnchor);
                ViewFrame before = findTargetNode(bottomAnchor);
                if (after != null) {
                    after.addRun(this);
                }
                if (before != null) {
                    before.addRun(this);
                }
                alignment = Alignment.CENTER;
            }
            if (widget.hasBaseline()) {
                // Baseline follows top, with baselineDimension as the dependency for the distance.
                linkWithDependency(baseline, top, 1, baselineDimension);
            }
        } else {
            //TOP
            if (topAnchor.target != null) {
                ViewFrame before = findTargetNode(topAnchor);
                if (before != null) {
                    link(top, before, anchors[2].getMargin());
                    // Bottom follows top by the height node, so it resolves only once the height
                    // does.
                    linkWithDependency(bottom, top, 1, dimension);
                    if (widget.hasBaseline()) {
                        linkWithDependency(baseline, top, 1, baselineDimension);
                    }

                    // Ratio height with a match-constraint width: the height now waits on the
                    // horizontal size node.
                    if (behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getDimensionRatio() > 0) {
                        WidgetRun run = widget.horizontalRun;
                        if (run.behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                            run.dimension.dependents.add(dimension);
                            dimension.targets.add(widget.horizontalRun.dimension);
                            dimension.run = this;
                        }
                    }
                }
            }
            //BOTTOM
            else if (bottomAnchor.target != null) {
                ViewFrame before = findTargetNode(bottomAnchor);
                if (before != null) {
                    link(bottom, before, -anchors[3].getMargin());
                    // Factor -1 places top above bottom by the height.
                    linkWithDependency(top, bottom, -1, dimension);
                    if (widget.hasBaseline()) {
                        linkWithDependency(baseline, top, 1, baselineDimension);
                    }
                }
            }
            // BASELINE
            else if (anchors[4].target != null) {
                ViewFrame before = findTargetNode(anchors[4]);
                if (before != null) {
                    link(baseline, before, 0);
                    // Top sits above the baseline by baselineDimension, and bottom then follows
                    // top by the height.
                    linkWithDependency(top, baseline, -1, baselineDimension);
                    linkWithDependency(bottom, top, 1, dimension);
                }
            }
            // FREE FLOATING
            else if (!(widget instanceof Guideline)) {
                if (widget.getParent() != null) {
                    ViewFrame before = widget.getParent().verticalRun.top;
                    link(top, before, widget.getOffset());
                    linkWithDependency(bottom, top, 1, dimension);
                    if (widget.hasBaseline()) {
                        linkWithDependency(baseline, top, 1, baselineDimension);
                    }

                    if (behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && widget.getDimensionRatio() > 0) {
                        WidgetRun run = widget.horizontalRun;
                        if (run.behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                            run.dimension.dependents.add(dimension);
                            dimension.targets.add(widget.horizontalRun.dimension);
                            dimension.run = this;
                        }
                    }
                }
            }
        }
        // No targets means the height waits on nothing, so it is marked ready for apply().
        if (dimension.targets.size() == 0) {
            dimension.ready = true;
        }
    }

    @Override
    public void applyToWidget() {
        // Only the top position is written to the widget, and only after it has been resolved.
        if (this.top.resolved) {
            widget.setVerticalPosition(top.value);
        }
    }

    @Override
    public void reset() {
        // Clears the run group and every node so the next update() can rebuild the links.
        runGroup = null;
        top.reset();
        bottom.reset();
        baseline.reset();
        dimension.reset();
        finished = false;
    }


    @Override
    public boolean supportsWrapComputation() {
        // A match-constraint height supports wrap computation only in default mode 0; every other
        // behavior does.
        if (behavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            return widget.matchDefaultHeight == 0;
        }
        return true;
    }

    /**
     * Unlike reset(), runGroup is kept and the height node only loses its resolved flag instead of
     * being reset, while top, bottom and baseline are reset and marked unresolved.
     */
    public void resetFinalResolution() {
        this.finished = false;
        this.top.reset();
        this.top.resolved = false;
        this.bottom.reset();
        this.bottom.resolved = false;
        this.baseline.reset();
        this.baseline.resolved = false;
        this.dimension.resolved = false;
    }

    @Override
    public String toString() {
        return "VerticalRun " + widget.getDebugName();
    }
}
