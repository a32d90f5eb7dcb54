/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.ResourceManager (not served by Maven Central):
 * only the members this project calls - images loaded from a named plug-in bundle, and overlay
 * decoration of images.
 */
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images handed out here are shared and cached; callers must not dispose them. Use from the UI
 * thread. A file that cannot be found gives null (logged), never an exception.
 */
public class ResourceManager extends SWTResourceManager {
	private static final Logger logger = LoggerFactory.getLogger(ResourceManager.class);

	/** Overlay corners for {@link #decorateImage(Image, Image, int)}. */
	public static final int TOP_LEFT = 1;
	public static final int TOP_RIGHT = 2;
	public static final int BOTTOM_LEFT = 3;
	public static final int BOTTOM_RIGHT = 4;

	private static final Map<String, Image> pluginImageMap = new HashMap<>();
	private static final Map<Image, Map<Image, Image[]>> decoratedImageMap = new IdentityHashMap<>();

	/**
	 * The file at {@code path} inside bundle {@code symbolicName}, or (when no such bundle is
	 * running, e.g. outside OSGi) the same path on the class path; null when neither has it.
	 */
	public static URL getPluginImageURL(String symbolicName, String path) {
		if (path == null) {
			return null;
		}
		URL url = null;
		try {
			Bundle bundle = Platform.isRunning() ? Platform.getBundle(symbolicName) : null;
			if (bundle != null) {
				url = FileLocator.find(bundle, new Path(path), null);
			}
		} catch (Throwable e) {
			logger.debug("Bundle lookup of {} in {} failed", path, symbolicName, e);
		}
		// The class-path fallback is this stub's own; WindowBuilder's lookup asks only the bundle
		// and gives null when the bundle is missing.
		if (url == null) {
			String resource = path.startsWith("/") ? path.substring(1) : path;
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				url = cl.getResource(resource);
			}
			if (url == null) {
				url = ResourceManager.class.getClassLoader().getResource(resource);
			}
		}
		if (url == null) {
			logger.warn("Image {} not found in plug-in {}", path, symbolicName);
		}
		return url;
	}

	public static ImageDescriptor getPluginImageDescriptor(String symbolicName, String path) {
		URL url = getPluginImageURL(symbolicName, path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '|' + path;
		Image image = pluginImageMap.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		URL url = getPluginImageURL(symbolicName, path);
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			image = new Image(getDisplay(), in);
			pluginImageMap.put(key, image);
			return image;
		} catch (Exception e) {
			logger.warn("Could not load image {} from plug-in {}", path, symbolicName, e);
			return null;
		}
	}

	/**
	 * The base image with the decorator drawn over it at corner {@code corner} (TOP_LEFT ..
	 * BOTTOM_RIGHT). A null decorator gives the base image, a null base gives null.
	 */
	public static Image decorateImage(Image baseImage, Image decorator, int corner) {
		if (baseImage == null) {
			return null;
		}
		if (decorator == null) {
			return baseImage;
		}
		if (corner < TOP_LEFT || corner > BOTTOM_RIGHT) {
			throw new IllegalArgumentException("Wrong decorate corner: " + corner);
		}
		Map<Image, Image[]> byDecorator = decoratedImageMap.computeIfAbsent(baseImage, k -> new IdentityHashMap<>());
		Image[] byCorner = byDecorator.computeIfAbsent(decorator, k -> new Image[BOTTOM_RIGHT]);
		Image result = byCorner[corner - 1];
		if (result == null || result.isDisposed()) {
			// JFace's overlay icon keeps the alpha of both images; IDecoration quadrants count from 0
			result = new DecorationOverlayIcon(baseImage, ImageDescriptor.createFromImage(decorator), corner - 1)
					.createImage(baseImage.getDevice());
			byCorner[corner - 1] = result;
		}
		return result;
	}

	/** Frees the cached images, colours and fonts; later calls create fresh ones. */
	public static void dispose() {
		SWTResourceManager.dispose();
		for (Image image : pluginImageMap.values()) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
		pluginImageMap.clear();
		for (Map<Image, Image[]> byDecorator : decoratedImageMap.values()) {
			for (Image[] byCorner : byDecorator.values()) {
				for (Image image : byCorner) {
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
				}
			}
		}
		decoratedImageMap.clear();
	}
}
