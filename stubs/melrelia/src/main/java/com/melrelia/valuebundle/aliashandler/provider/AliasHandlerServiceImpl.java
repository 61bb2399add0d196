// Stub: replaces the maker's library com.melrelia.valuebundle.aliashandler (written from the project's callers).
package com.melrelia.valuebundle.aliashandler.provider;

import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerException;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerService;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true)
public class AliasHandlerServiceImpl implements AliasHandlerService {
	@Reference
	SystemService system;
	@Reference
	FormatterService formatter;

	private Path file(ElementPath path, Path folder) {
		if (folder == null)
			folder = system.getSystemConfig().getProjectPath();
		return folder.resolve("values").resolve(path + ".json");
	}

	@Override
	public ValueBundleCollection getValueBundleCollection(ElementPath path, Path folder) {
		Path file = file(path, folder);
		return Files.exists(file) ? getValueBundleCollectionFromPath(file) : null;
	}

	@Override
	public synchronized ValueBundleCollection setValueBundleCollection(ElementPath path, ValueBundleCollection values,
			Path folder) {
		Path file = file(path, folder);
		ValueBundleCollection stored = Files.exists(file) ? getValueBundleCollectionFromPath(file)
				: new ValueBundleCollection();
		stored.setValueBundleCollection(values);
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, formatter.getString(FormatterType.JSON, stored, true));
		} catch (IOException ex) {
			throw new AliasHandlerException("Cannot write " + file, ex);
		}
		return stored;
	}

	@Override
	public boolean deleteValueBundleCollection(ElementPath path, Path folder) {
		Path file = file(path, folder);
		try {
			return Files.deleteIfExists(file);
		} catch (IOException ex) {
			throw new AliasHandlerException("Cannot delete " + file, ex);
		}
	}

	@Override
	public ValueBundleCollection getValueBundleCollectionFromPath(Path file) {
		try {
			return formatter.getValueBundleCollection(FormatterType.JSON, Files.readString(file));
		} catch (IOException | FormatterServiceException ex) {
			throw new AliasHandlerException("Cannot read " + file, ex);
		}
	}
}
