// Stand-in for a Cast device and Google Play services: the support library's route selector, offline.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector
{
	final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories)
	{
		this.controlCategories = controlCategories;
	}

	public static final class Builder
	{
		private final List<String> controlCategories = new ArrayList<String>();

		public Builder() {}

		public Builder addControlCategory(String category)
		{
			if (!controlCategories.contains(category))
				controlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build()
		{
			return new MediaRouteSelector(new ArrayList<String>(controlCategories));
		}
	}
}
