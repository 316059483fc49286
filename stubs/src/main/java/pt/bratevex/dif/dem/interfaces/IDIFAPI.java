package pt.bratevex.dif.dem.interfaces;

/**
 * Stand-in for the framework's API marker: the APIs that modules bind for the host to publish.
 */
public interface IDIFAPI {

}
