package com.calrotec.wsnlibrary;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Convenience class providing access to the services and service registrations
 */
public class ServiceController {
	/**
	 * Returns a set, so equal service objects collapse into one entry; a bad filter only prints
	 * and yields an empty set.
	 */
	public static <T> Collection<T> getServices(BundleContext bctx,
			Class<T> clazz, String filter) {

		Collection<T> res = new HashSet<T>();
		try {
			// OSGi returns an empty collection, not null, when nothing matches.
			Collection<ServiceReference<T>> serviceReferences = bctx
					.getServiceReferences(clazz, filter);

			Iterator<ServiceReference<T>> iterator = serviceReferences
					.iterator();
			while (iterator.hasNext()) {
				// Each getService call adds a use count that is never released here; a service
				// that has gone away adds null.
				res.add(bctx.getService(iterator.next()));
			}

		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Returns all the services of type <tt>clazz</tt> which are currently
	 * registered by some bundle
	 * 
	 * @param bctx
	 *            The BundleContext which can find the registered services
	 * @param clazz
	 *            The class of the requested services
	 * @return A collection with all the service instances which has type (class
	 *         name) of <tt>clazz</tt> and are currently registered by some
	 *         bundle
	 */
	public static <T> Collection<T> getServices(BundleContext bctx,
			Class<T> clazz) {

		return getServices(bctx, clazz, null);
	}

	/**
	 * Returns the first element of a HashSet, so with several matches the choice follows hash
	 * order, not ranking.
	 */
	public static <T> T getService(BundleContext bctx, Class<T> clazz,
			String filter) {

		T res = null;
		Collection<T> services = getServices(bctx, clazz, filter);
		if (!services.isEmpty()) {
			res = services.iterator().next();
		}

		return res;
	}

	/**
	 * Return some registred service of type <tt>clazz</tt>.
	 * <p/>
	 * It is intended to be used when we know that only one or there is a
	 * service of this type. If there are more, this services is randomly
	 * specified.
	 * 
	 * @param bctx
	 *            The BundleContext which can find the registered services
	 * @param clazz
	 *            The class of the requested service
	 * 
	 * @return Whatever service which has type (class name) of <tt>clazz</tt>,
	 *         if there is one. Otherwise null
	 */
	public static <T> T getService(BundleContext bctx, Class<T> clazz) {

		return getService(bctx, clazz, null);
	}

	/**
	 * Add a listener which will be notified for every service of type
	 * <tt>clazz</tt> which is currently registered and every service of this
	 * type which is going to be registered.
	 * 
	 * @param bctx
	 *            The <tt>BundleContext</tt> which can find the services
	 * @param listener
	 *            The listener to be notified of service registration and service
	 *            unregistration
	 * @param clazz
	 *            The class of the services in which the listener is interested
	 */
	public static <T> void addServiceRegListener(BundleContext bctx,
			final ServiceRegistrationListener<T> listener, Class<T> clazz) {
		addServiceRegListener(bctx, listener, clazz, null);
	}

	/**
	 * Add a listener which will be notified for every service of type
	 * <tt>clazz</tt> which has a specified property with the appropriate
	 * value
	 * among all the services which are currently registered and every service
	 * which is going to be registered.
	 * <p/>
	 * For example, we want to listen only for services with type (class)
	 * com.test.TestClass and with some property which equals 2. We can add a
	 * listener like this:
	 * 
	 * <code>
	 * 		addServiceRegListener(context, listener, com.test.TestClass.class, "test-service-id=2");
	 * </code>
	 * 
	 * @param bctx
	 *            The <tt>BundleContext</tt> which can find the services
	 * @param listener
	 *            The listener to be notified of service registration and service
	 *            unregistration
	 * @param clazz
	 *            The class of the services in which the listener is interested
	 * @param filterExpression
	 *            A syntactically correct expression describle a criteria for
	 *            particular service property addition to the particular service
	 *            type. If it does not match with the actual type and properties
	 *            of a certain service, this service is not listened for and can
	 *            not be discovered by the serviceController.
	 */
	public static <T> void addServiceRegListener(BundleContext bctx,
			final ServiceRegistrationListener<T> listener, Class<T> clazz,
			String filterExpression) {
		// A syntactically wrong expression gives null, which here means every service of the class
		// is tracked.
		final Filter filter = createFilter(bctx, filterExpression);

		// The tracker filters only by class; the property filter is applied by hand in the
		// callbacks below.
		ServiceTracker<T, T> serviceTracker = new ServiceTracker<T, T>(bctx,
				clazz, null) {
			@Override
			public T addingService(ServiceReference<T> reference) {
				T service = null;
				// Returning null for a non-matching reference makes the tracker ignore it, so
				// removedService is never called for it.
				if (filter == null || filter.match(reference)) {
					service = context.getService(reference);
					listener.serviceRegistered(service);
				}
				return service;
			}

			@Override
			public void removedService(ServiceReference<T> reference,
					T service) {
				if (filter == null || filter.match(reference)) {
					listener.serviceUnregistered(service);
				}
			}
		};

		// The tracker is never closed or returned, so the listener stays registered for the life
		// of the bundle context.
		serviceTracker.open();
	}

	// returns null if expression is null or syntactically incorrect
	private static Filter createFilter(BundleContext bctx, String expression) {
		Filter res = null;
		if (expression != null) {
			try {
				res = bctx.createFilter(expression);
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
