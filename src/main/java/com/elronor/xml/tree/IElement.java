package com.elronor.xml.tree;

/**
 * Returns Object, so callers cast to the dom4j Element.
 */
public interface IElement extends IElementOperator
{
    /**
     * This method returns the underlying Element.
     *
     * @return Object representing the underlying Element.
     */
    Object getElement();
}
