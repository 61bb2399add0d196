// Stub: replaces the maker's library com.melrelia.valuebundle.formatter (written from the project's callers).
package com.melrelia.valuebundle.formatter.provider;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Map;
import org.osgi.service.component.annotations.Component;

/**
 * JSON: {"bundle": {"value": {"type": "float", "array": true, "requested": false,
 * "default": [1, 2], "value": [3, 4]}, ...}, ...}; only "type" is required.
 */
@Component(immediate = true)
public class FormatterServiceImpl implements FormatterService {

	@Override
	public ValueBundleCollection getValueBundleCollection(FormatterType type, String text)
			throws FormatterServiceException {
		ValueBundleCollection vbc = new ValueBundleCollection();
		String at = "";
		try {
			for (Map.Entry<String, JsonElement> b : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
				ValueDefinitionBundle definitions = new ValueDefinitionBundle(new VName(b.getKey()));
				ValueBundle bundle = new ValueBundle(definitions);
				for (Map.Entry<String, JsonElement> v : b.getValue().getAsJsonObject().entrySet()) {
					at = b.getKey() + ":" + v.getKey();
					JsonObject o = v.getValue().getAsJsonObject();
					ValueDefinition d = new ValueDefinition(new VName(v.getKey()), o.get("type").getAsString(),
							o.has("array") && o.get("array").getAsBoolean());
					d.setRequested(o.has("requested") && o.get("requested").getAsBoolean());
					d.setDefaultValue(java(o.get("default")));
					definitions.addValueDefinition(d);
					bundle.setValue(d.getName(), java(o.get("value")));
				}
				vbc.addValueBundle(bundle);
			}
		} catch (Exception ex) {
			throw new FormatterServiceException("Invalid value bundle collection JSON " + at + ": " + ex.getMessage(), ex);
		}
		return vbc;
	}

	/** A JSON value as String, Number, Boolean, Object[] or null. */
	private static Serializable java(JsonElement e) {
		if (e == null || e.isJsonNull())
			return null;
		if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			Serializable[] r = new Serializable[a.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = java(a.get(i));
			return r;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber().toString() : p.getAsString();
	}

	@Override
	public String getString(FormatterType type, ValueBundleCollection values, boolean pretty) {
		JsonObject root = new JsonObject();
		for (ValueBundle b : values.getValueBundles()) {
			JsonObject bundle = new JsonObject();
			for (ValueDefinition d : b.getValueDefinitionBundle().getValueDefinitions()) {
				JsonObject o = new JsonObject();
				o.addProperty("type", d.getType());
				o.addProperty("array", d.isArray());
				if (d.isRequested())
					o.addProperty("requested", true);
				Serializable v = b.getValue(d);
				if (d.getDefaultValue() != null)
					o.add("default", json(d.getDefaultValue()));
				if (v != null && v != d.getDefaultValue())
					o.add("value", json(v));
				bundle.add(d.getName().toString(), o);
			}
			root.add(String.valueOf(b.getName()), bundle);
		}
		GsonBuilder gson = new GsonBuilder().disableHtmlEscaping();
		return (pretty ? gson.setPrettyPrinting() : gson).create().toJson(root);
	}

	private static JsonElement json(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v.getClass().isArray()) {
			JsonArray a = new JsonArray();
			for (int i = 0; i < Array.getLength(v); i++)
				a.add(json(Array.get(v, i)));
			return a;
		}
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		return new JsonPrimitive(v.toString());
	}
}
