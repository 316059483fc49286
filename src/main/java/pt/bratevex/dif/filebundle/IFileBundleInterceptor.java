/*
 * Hook for reacting to file uploads in a bundle; onFileUpload does nothing by default, so
 * implementers override it only when needed.
 */
package pt.bratevex.dif.filebundle;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.data.FileBundleInstanceFile;

public interface IFileBundleInterceptor {

	public default void onFileUpload(IDIFContext context, FileBundleInstanceFile fileBundleInstanceFile) {
	}

}
