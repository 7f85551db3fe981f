/*
 * Holds the state shared by node views: the model node, label, scale, selection, layout flag,
 * displayed bounds and the two-way link to a parent view. The displayed bounds come from the base
 * rectangle scaled by scale whenever either one changes, and they keep the base origin. paint
 * draws only the selection or plain border, using ResourceManager properties, and measures the
 * label width when needed. setParentView keeps the child sets of the old and new parent in step
 * with the stored parent.
 */
package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import com.calrotec.wsnlibrary.netmodel.Node;
import com.calrotec.wsnlibrary.netmodel.ui.ResourceManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Collection;
import java.util.HashSet;

/**
 * Абстрактный класс отображения узла На все методы есть дефолтные
 * переопределения. Любой компонент, расширяющий этот класс может
 * выборить нужный для себя набор методов и переопределить их.
 */
public abstract class AbstractNodeView implements NodeView {

    /**
     * Set by setLabel so that the next paint measures the label with the current font metrics.
     */
    private boolean labelChanged = false;

    private Node node = null;

    /**
     * Child views registered through setParentView; add and remove lock the set itself.
     */
    private HashSet<NodeView> childSet;

    private String label = null;

    /**
     * Label width in pixels from the last measuring paint; 0 until then.
     */
    private int labelLength;

    private float scale = 1.0F;

    private NodeView parentView = null;

    /**
     * 1:1 прямоугольник.
     */
    private Rectangle baseBounds;

    private boolean enableLayout = true;

    private boolean selected = false;

    /**
     * Returned directly by getBounds, so a caller that edits the rectangle moves the view.
     */
    private Rectangle bounds;

    private boolean paintBorder = true;

    public AbstractNodeView() {
        childSet = new HashSet<NodeView>();
        baseBounds = new Rectangle(0, 0, 40, 40);
        // Bounds and baseBounds are the same object here until setScale or setBaseBounds replaces
        // bounds.
        setBounds(baseBounds);
    }

    public AbstractNodeView(Node node) {
        this();
        this.node = node;
        // Lets the refresh of a subclass react to the newly set node.
        refresh();
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    /**
     * Устанавливает отображаемый прямоугольник.
     */
    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * Устанавливает отображаемый прямоугольник напрямую, минуя
     * <code>setBounds</code>.
     * 
     * @param bounds
     */
    public void setRectangle(Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * @return Базовый прямоугольник
     */
    public Rectangle getBaseBounds() {
        return baseBounds;
    }

    /**
     * Установка базового прямоугольника
     * 
     * @param baseBounds Базовый прямоугольник
     */
    public void setBaseBounds(Rectangle baseBounds) {
        this.baseBounds = baseBounds;
        // Only the size is scaled and cut to an integer. Example: base width 40 at scale 1.5 gives
        // 60.
        setBounds(new Rectangle(baseBounds.x, baseBounds.y,
                (int) (baseBounds.width * scale),
                (int) (baseBounds.height * scale)));
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
        refresh();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the paintBorder
     */
    public boolean isPaintBorder() {
        return paintBorder;
    }

    /**
     * Если <code>paintBorder</code> - <code>true</code> - рисуется. иначе - не
     * рисуется.
     * 
     * @param paintBorder
     *            the paintBorder to set
     */
    public void setPaintBorder(boolean paintBorder) {
        this.paintBorder = paintBorder;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Включить/выключить участие в построении структуры
     * 
     * @param enableLayout
     *            Участвует ли узел в построении структуры
     */
    @Override
    public void enableLayout(boolean enableLayout) {
        this.enableLayout = enableLayout;
    }

    @Override
    public boolean isEnableLayout() {
        return enableLayout;
    }

    @Override
    public void removeChildView(NodeView node) {
        synchronized (childSet) {
            childSet.remove(node);
        }
    }

    @Override
    public void addChildView(NodeView node) {
        synchronized (childSet) {
            childSet.add(node);
        }
    }

    /**
     * Node views cannot be moved by default.
     */
    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public String toString() {
        // Returns the label, which is null until setLabel is called.
        return label;
    }

    @Override
    public Collection<NodeView> getChildsView() {
        // Returns the set itself, so callers see later changes.
        return childSet;
    }

    @Override
    public int getChildViewCount() {
        return childSet.size();
    }

    @Override
    public NodeView getParent() {
        return parentView;
    }

    @Override
    public void setParentView(NodeView parentView) {
        // Parent sets change only when the parent changes: first removal from the old parent, then
        // addition to the new one. A subclass such as WeightedNodeView adjusts weights in those
        // calls.
        if (this.parentView != parentView) {
            if (this.parentView != null) {
                this.parentView.removeChildView(this);
            }
            if (parentView != null) {
                parentView.addChildView(this);
            }
        }
        this.parentView = parentView;
    }

    @Override
    public void refresh() {
    }

    /**
     * @return Значение масштабирования [zoom] = 1 : scale
     */
    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void paint(Graphics graphics) {
        if (labelChanged) {
            // The label is measured again only after setLabel.
            labelLength = graphics.getFontMetrics().stringWidth(getLabel());
        }
        // Draw borders of selection
        if (isSelected()) {
            // The stroke is saved and restored so later drawing is not affected; width - 1 keeps
            // the border inside the bounds.
            Stroke os = ((Graphics2D) graphics).getStroke();
            graphics.setColor((Color) ResourceManager.getInstance().getProperty(
                    "NodeSelectBorderColor"));
            ((Graphics2D) graphics).setStroke((Stroke) ResourceManager.getInstance()
                    .getProperty("NodeSelectBorderStroke"));
            graphics.drawRect(getBounds().x, getBounds().y,
                    getBounds().width - 1, getBounds().height - 1);
            ((Graphics2D) graphics).setStroke(os);
        } else {
            // An unselected view has a border only when paintBorder is set.
            if (paintBorder) {
                graphics.setColor((Color) ResourceManager.getInstance().getProperty(
                        "NodeBorderColor"));
                graphics.drawRect(getBounds().x, getBounds().y,
                        getBounds().width - 1, getBounds().height - 1);
            }
        }
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
        // Built from baseBounds rather than the current bounds, so repeated calls do not compound.
        // The position also goes back to the base origin.
        setBounds(new Rectangle(baseBounds.x, baseBounds.y,
                (int) (baseBounds.width * scale),
                (int) (baseBounds.height * scale)));
    }

    /**
     * @return Связанный с элементом абстрактный узел сети
     */
    @Override
    public Node getNode() {
        return node;
    }

    /**
     * @return Метка
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Задает текстовую метку для NodeView
     * 
     * @param label
     *            Метка
     */
    @Override
    public void setLabel(String label) {
        this.label = label;
        labelChanged = true;
    }

    /**
     * Длина текстовой метки. Для повышения быстроты отрисовки заранее
     * <b>labelLength</b> рассчитывается функцией <code>paint</code>.
     * 
     * @return Длина текстовой метки
     */
    public int getLabelLength() {
        return labelLength;
    }

    /**
     * Задает длинну метки
     * 
     * @param labelLength
     *            Длина метки
     */
    public void setLabelLength(int labelLength) {
        this.labelLength = labelLength;
    }

    @Override
    public boolean processAction(Action action) {
        // Handles no actions by default and returns false.
        return false;
    }
}
