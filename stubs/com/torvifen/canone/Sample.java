// Stand-in for the CanOne analytics SDK (not served by any registry): the custom-field sampler the app hands in.
package com.torvifen.canone;

import java.util.List;
import java.util.Map;

public abstract class Sample {
	public abstract Map<String, Object> sample(List<String> customFields);
}
