package pt.bratevex.utils;

import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.HolderRepository;

/**
 * Stand-in for the utility library's javassist helper: makes the holder of a new class.
 */
public class CodeGenUtil4Javassist {

	public static ClassHolder createNewClassHolder(String className) {
		return HolderRepository.newClass(className);
	}
}
