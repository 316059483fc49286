package pt.bratevex.utils.bytecode.exceptions;

/**
 * Stand-in for the utility library's code generation failure.
 */
public class CodeGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeGenerationException(String message) {
		super(message);
	}

	public CodeGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
