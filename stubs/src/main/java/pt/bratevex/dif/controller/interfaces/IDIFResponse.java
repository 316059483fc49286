package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.dem.interfaces.IStage;

/**
 * Stand-in for the framework's response: the stage that answers.
 */
public interface IDIFResponse {

	IStage getStageInstance();
}
