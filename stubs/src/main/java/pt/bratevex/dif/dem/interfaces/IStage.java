package pt.bratevex.dif.dem.interfaces;

/**
 * Stand-in for the framework's stage (a screen).
 */
public interface IStage {

	String getID();

	String getName();
}
