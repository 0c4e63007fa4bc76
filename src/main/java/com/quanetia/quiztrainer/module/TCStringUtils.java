/*
 * An empty class; device-id hashing uses the TCStringUtils class in com.quanetia.shared.utils
 * instead.
 */
package com.quanetia.quiztrainer.module;

public class TCStringUtils {
}
