/*
 * Builds a Jira activity-stream Activity through reflection, so one code path works with Activity
 * builder classes whose constructors and setters take different types. searchActivityBuilderClass
 * finds the nested builder class by name, and findAThreeParamConstructorPreferNoEither picks a
 * three-argument constructor from it. buildActivity reads that constructor's second parameter type
 * to choose between a java.time or Joda date, plain or Either-wrapped arguments, and setters that
 * take raw values or Option. It then sets the target from the issue key and invokes build.
 * Failures inside the reflective build are logged and give a null result.
 */
package com.quatatia.salesforce.jira.service;

import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Either;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.thirdparty.api.Activity;
import com.atlassian.streams.thirdparty.api.ActivityObject;
import com.atlassian.streams.thirdparty.api.Application;
import com.atlassian.streams.thirdparty.api.ValidationErrors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.time.ZonedDateTime;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ActivityUtil {
	
	private static final Logger logger = Logger.getLogger(ActivityUtil.class);
	/**
	 * Used both as the Application URI passed to the builder constructor and as the activity URL.
	 */
	private static final String PLUGIN_URI = "https://marketplace.atlassian.com/plugins/com.quatatia.salesforce.ZSalesforceJIRA";
	private static final String PLUGIN_NAME = "quataTiaConnect for JIRA Server";
	
	
	/**
	 * Returns whatever the builder's build method yields, or null when any step inside the try
	 * fails. searchActivityBuilderClass runs before the try, so a missing builder class throws
	 * IllegalStateException to the caller. If no three-parameter constructor exists, the null
	 * constructor fails on the first line of the try and the method returns null.
	 */
	public static Either<ValidationErrors, Activity> buildActivity(String issueKey, String userName, String displayName, String activityTitle, String activityContent) {
		Either<ValidationErrors, Activity> result = null;
		Class<?> builderClass = searchActivityBuilderClass();

		Constructor<?> chossenConstructor = findAThreeParamConstructorPreferNoEither(builderClass);

		try {
			// Only the second constructor parameter is examined. If it is not ZonedDateTime,
			// DateTime or Either, builder stays null, the later getClass call throws, and the
			// method logs and returns null.
			Class<?>[] constructorParams = chossenConstructor.getParameterTypes();
			Object  builder = null;

			// Mirror date type on activity.builder(application, date, userprofile) 
			if (constructorParams[1].equals(ZonedDateTime.class)) {
				Application app = Application.application(PLUGIN_NAME, URI.create(PLUGIN_URI));
				UserProfile userProfile = new UserProfile.Builder(userName) 
						.fullName(displayName)
						.build();
				// In this variant the setters take Html and URI directly, so each Option is built
				// and immediately unwrapped with get. Each setter's return value replaces builder,
				// so the next lookup runs on the returned object.
				builder = chossenConstructor.newInstance(app, ZonedDateTime.now(), userProfile);
				// .title(activityTitle)
				Method methodTitle = builder.getClass().getDeclaredMethod("title", Html.class);
				builder = methodTitle.invoke(builder, Option.some(Html.html(activityTitle)).get());
				// .url(PLUGIN_URI)
				Method methodUrl = builder.getClass().getDeclaredMethod("url", URI.class);
				builder = methodUrl.invoke(builder, Option.some(URI.create(PLUGIN_URI)).get());
				// .content(activityContent)
				if (activityContent != null) {
					Method methodContent = builder.getClass().getDeclaredMethod("content", Html.class);
					builder = methodContent.invoke(builder, Option.some(Html.html(activityContent)).get());
				}
				
			} else if (constructorParams[1].equals(DateTime.class)) {
				// Mirror date type on activity.builder(application, date, userprofile) 
				builder = chossenConstructor.newInstance(Application.application(PLUGIN_NAME, URI.create(PLUGIN_URI)), 
						new DateTime(), new UserProfile.Builder(userName).fullName(displayName).build());
				// .title(activityTitle)
				Method methodTitle = builder.getClass().getDeclaredMethod("title", Option.class);
				// The Joda variant's setters take Option, so the wrapped values are passed without
				// get.
				builder = methodTitle.invoke(builder, Option.some(Html.html(activityTitle)));
				// .url(PLUGIN_URI)
				Method methodUrl = builder.getClass().getDeclaredMethod("url", Option.class);
				builder = methodUrl.invoke(builder, Option.some(URI.create(PLUGIN_URI)));
				// .content(activityContent)
				if (activityContent != null) {
					Method methodContent = builder.getClass().getDeclaredMethod("content", Option.class);
					builder = methodContent.invoke(builder, Option.some(Html.html(activityContent)));
				}

			} else if (constructorParams[1].equals(Either.class)) {
				// Mirror date type on activity.builder(application, date, userprofile) 
				
				Type[] genericParamTypes = chossenConstructor.getGenericParameterTypes();
				// For an Either parameter the raw class does not show the date type, so the
				// generic type arguments are read. The right-hand argument, index 1, decides which
				// date object to build.
				Type eitherParamType = genericParamTypes[1];
				// If any check in this chain fails, builder stays null and the later getClass call
				// throws, so the method logs and returns null. The checks are: the type is
				// parameterized, its raw type is Either, it has two arguments, and the right
				// argument is a plain class.
				if (eitherParamType instanceof ParameterizedType) {
					ParameterizedType pt = (ParameterizedType) eitherParamType;
					if (pt.getRawType() instanceof Class) {
						if (Either.class.equals(pt.getRawType())) {
							Type[] args = pt.getActualTypeArguments();
							if (args.length == 2) { // Make sure we get the .right() type argument
								if (args[1] instanceof Class) {
									Application app = Application.application(PLUGIN_NAME, URI.create(PLUGIN_URI));
									UserProfile userProfile = new UserProfile.Builder(userName).fullName(displayName).build();
									Object dateOrZoned;
									Class<?> rightClass = (Class<?>)args[1];
									if ("org.joda.time.DateTime".equals(rightClass.getName())) {
										dateOrZoned = new DateTime();
										// All three constructor arguments are wrapped with
										// Either.right to match a constructor whose parameters are
										// Either. With the Joda right type, the setters then take
										// Option.
										builder = chossenConstructor.newInstance(Either.right(app), Either.right(dateOrZoned), Either.right(userProfile));
										// .title(activityTitle)
										Method methodTitle = builder.getClass().getDeclaredMethod("title", Option.class);
										builder = methodTitle.invoke(builder, Option.some(Html.html(activityTitle)));
										// .url(PLUGIN_URI)
										Method methodUrl = builder.getClass().getDeclaredMethod("url", Option.class);
										builder = methodUrl.invoke(builder, Option.some(URI.create(PLUGIN_URI)));
	
										// .content(activityContent)
										if (activityContent != null) {
											Method methodContent = builder.getClass().getDeclaredMethod("content", Option.class);
											builder = methodContent.invoke(builder, Option.some(Html.html(activityContent)));
										}

									}
									else if ("java.time.ZonedDateTime".equals(rightClass.getName())) {
										dateOrZoned = ZonedDateTime.now();
										// With a ZonedDateTime right type, the setters take plain
										// Html and URI, the same as in the first branch.
										builder = chossenConstructor.newInstance(Either.right(app), Either.right(dateOrZoned), Either.right(userProfile));
										// .title(activityTitle)
										Method methodTitle = builder.getClass().getDeclaredMethod("title", Html.class);
										builder = methodTitle.invoke(builder, Option.some(Html.html(activityTitle)).get());
										// .url(PLUGIN_URI)
										Method methodUrl = builder.getClass().getDeclaredMethod("url", URI.class);
										builder = methodUrl.invoke(builder, Option.some(URI.create(PLUGIN_URI)).get());
	
										// .content(activityContent)
										if (activityContent != null) {
											Method methodContent = builder.getClass().getDeclaredMethod("content", Html.class);
											builder = methodContent.invoke(builder, Option.some(Html.html(activityContent)).get());
										}

									} else {
										// Only the Joda and java.time date types are handled; any
										// other right type throws, and the catch logs it and
										// leaves the result null.
										throw new IllegalStateException("Date type of Time is not the expected " + rightClass.getName());
									}
								}
							}
						}
					}
				}
			}

			// .target(activityObject)
			Method method = builder.getClass().getDeclaredMethod("target", Either.class);
			// In every variant the target setter is looked up with an Either parameter. The issue
			// key becomes the target object's URL string through Option.option.
			builder = method.invoke(builder, ActivityObject.builder().urlString(Option.option(issueKey)).build());
			// build the activity
			Method methodBuild = builder.getClass().getDeclaredMethod("build");
			// The cast is unchecked because of generic erasure, so a build method with a different
			// return type is not caught here.
			result = (Either<ValidationErrors, Activity>)methodBuild.invoke(builder);
			
			
		} catch (Exception exception) {
			logger.error("Could not build an Activity using reflection", exception);
		}		
		return result;
	}

	
	/**
	 * Scans the public constructors for ones with exactly three parameters and returns the first
	 * whose earliest generic-typed parameter is not Either. If every such constructor uses Either
	 * there, the first of those is returned; null is returned when none has three parameters. The
	 * order is that of getConstructors, which does not guarantee an order.
	 */
	public static Constructor<?> findAThreeParamConstructorPreferNoEither(Class<?> clazz) {

		Constructor<?> chossenConstructor = null;
		Constructor<?> eitherConstructor = null;

		for (Constructor<?> constructor : clazz.getConstructors()) {
			int paramCount = constructor.getParameterCount();
			if (paramCount != 3) continue; // We expect a constructor with 3 parameters
			Parameter[] params = constructor.getParameters();
			boolean firstParameterOfTheConstructUsesEither = false;
			// Only the first parameter with a generic type is inspected: plain parameters are
			// skipped, and the loop breaks after the first parameterized one whatever its raw
			// type. A constructor with no generic parameters therefore counts as non-Either and is
			// chosen at once.
			for (Parameter p : params) {
				Type paramType = p.getParameterizedType();
				if (!(paramType instanceof ParameterizedType)) {
					continue;
				}
				ParameterizedType pt = (ParameterizedType) paramType;
				Type raw = pt.getRawType();
				if (raw instanceof Class) {
					if (Either.class.equals(raw)) {
						firstParameterOfTheConstructUsesEither = true;
					}
				}
				break;
			}

			if (firstParameterOfTheConstructUsesEither == false) {
				chossenConstructor = constructor;
				break;
			} else if (eitherConstructor == null) {
				eitherConstructor = constructor;
			}
		}
		
		if (chossenConstructor == null) {
			chossenConstructor = eitherConstructor;
		}
		
		return chossenConstructor;
	}
	

	/**
	 * Looks among Activity's nested classes for Builder or Builder2 by binary name and returns
	 * whichever comes first in getDeclaredClasses order. If there are no nested classes, or
	 * neither name is found, it throws IllegalStateException.
	 */
	private static Class<?> searchActivityBuilderClass() {
		Class<?>[] declaredClasses = Activity.class.getDeclaredClasses();
		if (declaredClasses.length == 0) {
			throw new IllegalStateException("No declared classes found in Activity!");
		}
		Class<?> theBuilder = null;
		for (Class<?> c : declaredClasses) {
			if ("com.atlassian.streams.thirdparty.api.Activity$Builder".equals(c.getName())) {
				theBuilder = c;
				break;
			} else if ("com.atlassian.streams.thirdparty.api.Activity$Builder2".equals(c.getName())) {
				theBuilder = c;
				break;
			}
		}
		if (theBuilder == null) {
			throw new IllegalStateException("No 'Builder' class found in Activity!");			
		}
		return theBuilder;
	}

}
