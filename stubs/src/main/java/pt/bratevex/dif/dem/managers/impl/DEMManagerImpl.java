package pt.bratevex.dif.dem.managers.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * Stand-in for the framework's DEM manager: the stages and services are those bound in the IoC
 * registry under IStage and IService with their IDs. It also plays the host's part in running a
 * stage: the stage is made through the IoC registry (which fills its @Inject fields), its context,
 * @InjectMessages and @Parameter fields are set from the request, and an AJAX event calls the
 * stage's @OnAJAX handler.
 */
public class DEMManagerImpl implements IDEMManager {

	public Object callAJAX(Object stage, String event) throws Exception {
		for (Method method : stage.getClass().getMethods()) {
			OnAJAX onAJAX = method.getAnnotation(OnAJAX.class);
			if (onAJAX != null && onAJAX.value().equals(event)) {
				return method.invoke(stage);
			}
		}
		throw new IllegalArgumentException(stage.getClass().getSimpleName() + " has no AJAX handler " + event);
	}

	public IService getService(String serviceID) {
		return DIFIoCRegistry.getRegistry().getImplementation(IService.class, serviceID);
	}

	public IStage getStage(String stageID) {
		return DIFIoCRegistry.getRegistry().getImplementation(IStage.class, stageID);
	}

	public <T> T getStageInstance(Class<T> stageClass, IDIFContext context) throws IllegalAccessException {
		T stage = DIFIoCRegistry.getRegistry().getImplementation(stageClass);
		IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

		for (Class<?> clazz = stageClass; clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getAnnotation(InjectMessages.class) != null) {
					field.set(stage, messageManager.getMessageList(stageClass).getMessages(context.getLanguage()));
				} else if (field.getAnnotation(Parameter.class) != null) {
					Object value = context.getRequest().getParameter(field.getName());
					field.set(stage, value == null ? null : value.toString());
				} else if (field.getType() == IDIFContext.class) {
					field.set(stage, context);
				}
			}
		}
		return stage;
	}
}
