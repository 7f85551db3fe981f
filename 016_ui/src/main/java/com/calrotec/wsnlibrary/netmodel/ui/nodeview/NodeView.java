package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import com.calrotec.wsnlibrary.netmodel.Node;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Collection;

/**
 * Интерфейс отображения узла сети.
 */
public interface NodeView {

    /**
     * Вес узла в структуре сети.
     * 
     * @return Вес узла.
     */
    int getWeight();

    /**
     * Включить/выключить участие в построении структуры
     */
    void enableLayout(boolean enableLayout);

    /**
     * @return Участвует ли узел в построении структуры
     */
    boolean isEnableLayout();

    /**
     * Обновление внутреннего состояния
     */
    void refresh();

    /**
     * @return Значение масштабирования [zoom] = 1 : scale
     */
    float getScale();

    /**
     * Устанавливает значение масштабирования (масштабирует)
     * 
     * @param scale
     */
    void setScale(float scale);

    /**
     * Возвращает нод, информация о котором содержится данный нодэ-вью
     * 
     * @return нод, информация о котором содержится данный нодэ-вью
     */
    Node getNode();

    /**
     * Устанавливает нод
     * 
     * @param node
     *            нод
     */
    void setNode(Node node);

    /**
     * Вернет значение, выбран ли Нодэ-вью или нет
     * 
     * @return значение, выбран ли Нодэ-вью или нет
     */
    boolean isSelected();

    /**
     * Выбор отображаемого элемента, сети (или не выбор)
     * 
     * @param selected
     *            выбор отображаемого элемента, сети
     */
    void setSelected(boolean selected);

    /**
     * Метод, добавляющий отображаемый дочерний элемент в контейнер. Связанный с
     * нодэ-вью ребенок - это ребенок, на которого указывает нодэ родитель для
     * данного нод вью
     * 
     * @param childView
     *            Дочерний отображаемый элемент
     */
    void addChildView(NodeView childView);

    /**
     * Метод, убирающий дочерний отображаемый элемент
     * 
     * @param childView
     *            Дочерний отображаемый элемент
     */
    void removeChildView(NodeView childView);

    /**
     * Получение набора связанных с данным нод вью дочерий нод-вью
     * 
     * @return набор связанных с данным нод вью дочерий нод-вью
     */
    Collection<NodeView> getChildsView();

    /**
     * Количество дочерних элементов
     * 
     * @return Количество дочерних элементов
     */
    int getChildViewCount();

    /**
     * Получение родительского отображаемого элемента, связанного с дочерним
     * <code>AbstractNodeView</code>
     * 
     * @return Родительский отображаемый элемент
     */
    NodeView getParent();

    /**
     * Установка родительского отображаемого элемента, связанного с дочерним
     * 
     * @param parentView
     *            Родительский отображаемый элемент
     */
    void setParentView(NodeView parentView);

    /**
     * Установка текстовой метки для NodeView
     * 
     * @param label
     *            Текстовая метка
     */
    void setLabel(String label);

    /**
     * Метод, отрисовывающий данный нодэ-вью
     * 
     * @param graphics
     *            рабочий <code>Graphics</code> контекст отображаемого НС
     */
    void paint(Graphics graphics);

    /**
     * Получение текстовой метки
     * 
     * @return Текстовая метка
     */
    String getLabel();

    /**
     * Возможность перемещать узел в пространстве. Это позволит пользователю
     * свободно перемещать данный NodeView внутри отображаемого компонента
     * 
     * @return Узел перемещаем или нет
     */
    boolean isMovable();

    /**
     * Возвращает отображаемый прямоугольник
     * 
     * @return Отображаемый прямоугольник
     */
    Rectangle getBounds();

    /**
     * Устанавливает ограничительный для NetVeiw прямоугольник.
     * 
     * @param bounds
     *            Прямоугольник
     */
    void setBounds(Rectangle bounds);

    /**
     * Обработка действий.
     */
    boolean processAction(Action action);
}
