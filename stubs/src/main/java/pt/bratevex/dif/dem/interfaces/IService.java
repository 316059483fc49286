package pt.bratevex.dif.dem.interfaces;

/**
 * Stand-in for the framework's service (a group of stages).
 */
public interface IService {

}
