package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Stand-in for the framework's DEM manager: the stages and services by ID.
 */
public interface IDEMManager {

	IStage getStage(String stageID);
}
