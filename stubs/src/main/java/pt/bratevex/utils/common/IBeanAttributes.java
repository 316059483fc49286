package pt.bratevex.utils.common;

/**
 * Stand-in for the utility library's bean with named attributes.
 */
public interface IBeanAttributes {

}
