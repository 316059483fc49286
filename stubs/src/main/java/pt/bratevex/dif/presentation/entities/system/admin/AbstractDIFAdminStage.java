package pt.bratevex.dif.presentation.entities.system.admin;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Stand-in for the framework's admin stage base: the host sets the context of the request that
 * runs the stage.
 */
public abstract class AbstractDIFAdminStage {

	protected IDIFContext context;
}
