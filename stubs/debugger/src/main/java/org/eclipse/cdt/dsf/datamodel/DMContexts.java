/* Stand-in for CDT DSF's DMContexts: searches in the context tree. */
package org.eclipse.cdt.dsf.datamodel;

/**
 * Helpers on {@link IDMContext} trees.
 */
public final class DMContexts {

	private DMContexts() {
	}

	/**
	 * @param ctx  the context to start from, may be null
	 * @param type the wanted type
	 * @return the context itself or its first ancestor (depth first) of the type, else null
	 */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> type) {
		if (ctx == null) {
			return null;
		}
		if (type.isInstance(ctx)) {
			return type.cast(ctx);
		}
		for (IDMContext parent : ctx.getParents()) {
			V ancestor = getAncestorOfType(parent, type);
			if (ancestor != null) {
				return ancestor;
			}
		}
		return null;
	}
}
