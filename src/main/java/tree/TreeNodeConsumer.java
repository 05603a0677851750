package tree;

import cn.hutool.core.lang.tree.Tree;

/**
 * 树节点消费（处理）函数，参数为当前处理的节点，以及当前节点的父节点
 *
 * @param <T> 当前处理的节点类型
 * @param <E> 当前处理节点的父结点类型
 */
@FunctionalInterface
public interface TreeNodeConsumer<T, E> {
    /**
     * 处理（接收）一个节点，参数是当前的节点以及父节点.
     *
     * @param current    当前节点
     * @param parentNode 当前节点的父节点
     */
    public void accept(T current, Tree<E> parentNode);
}
