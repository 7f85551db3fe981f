package com.calrotec.wsnlibrary.netmodel.ui.nodeview;

import java.awt.Graphics;

/**
 * Интерфейс соединителя узлов. Представляет из себя линию,
 * соединяющую центры двух элементов.
 */
public interface NodeConnector {

    /**
     * Запуск перерасчета позиции
     */
    void layout();

    /**
     * Обновление внутеннего состояния
     */
    void refresh();

    /**
     * Задает масштаб линии
     * 
     * @param scale
     *            Значение масштаба
     */
    void setScale(float scale);

    /**
     * @return Объект источник
     */
    NodeView getSource();

    /**
     * Установка источника соединителя
     * 
     * @param source
     *            Источник соединителя
     */
    void setSource(NodeView source);

    /**
     * @return the destination
     */
    NodeView getTarget();

    /**
     * @param node
     *            the destination to set
     */
    void setTarget(NodeView node);

    /**
     * Прорисовка соединителя
     */
    void paint(Graphics graphics);
}
