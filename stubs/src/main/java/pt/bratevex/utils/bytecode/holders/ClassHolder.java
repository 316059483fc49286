package pt.bratevex.utils.bytecode.holders;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import pt.bratevex.utils.bytecode.exceptions.CodeGenerationException;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

/**
 * Stand-in for the utility library's class holder: a class being read or generated with javassist.
 * A generated class is defined beside its superclass, in the same package and class loader.
 */
public class ClassHolder {

	private final CtClass ctClass;

	ClassHolder(CtClass ctClass) {
		this.ctClass = ctClass;
	}

	public ClassHolder(String className) throws ResourceNotFoundException {
		try {
			this.ctClass = HolderRepository.getPool().get(className);
		} catch (NotFoundException e) {
			throw new ResourceNotFoundException(className, e);
		}
	}

	public void addInterface(ClassHolder interfaceHolder) {
		ctClass.addInterface(interfaceHolder.ctClass);
	}

	public void addMethod(String source) throws CannotCompileException {
		ctClass.addMethod(CtNewMethod.make(source, ctClass));
	}

	/**
	 * Copies the named method, declared or inherited, of the given class into this one.
	 */
	public void copyMethodFromClass(ClassHolder source, String methodName) throws ResourceNotFoundException, CodeGenerationException {
		try {
			ctClass.addMethod(CtNewMethod.copy(findMethod(source.ctClass.getMethods(), methodName), ctClass, null));
		} catch (CannotCompileException e) {
			throw new CodeGenerationException(methodName, e);
		}
	}

	private CtMethod findMethod(CtMethod[] methods, String methodName) throws ResourceNotFoundException {
		for (CtMethod method : methods) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		throw new ResourceNotFoundException(ctClass.getName() + "." + methodName, null);
	}

	public void setSuperClass(String className) throws CannotCompileException, ResourceNotFoundException {
		ctClass.setSuperclass(new ClassHolder(className).ctClass);
	}

	public void updateMethodSource(String methodName, String body) throws ResourceNotFoundException, CodeGenerationException {
		try {
			findMethod(ctClass.getDeclaredMethods(), methodName).setBody(body);
		} catch (CannotCompileException e) {
			throw new CodeGenerationException(methodName + ": " + body, e);
		}
	}

	public Class<?> writeClass() throws CannotCompileException, ClassNotFoundException {
		try {
			Class<?> neighbor = Class.forName(ctClass.getSuperclass().getName(), true, Thread.currentThread().getContextClassLoader());
			return ctClass.toClass(neighbor);
		} catch (NotFoundException e) {
			throw new ClassNotFoundException(ctClass.getName(), e);
		}
	}
}
