/*
 * Gives JGAP java.util.Random's generator as its RandomGenerator, adding no members of its own.
 */
package jp.ixvoro.qrankyGene.ga.util;

import java.util.Random;

import org.jgap.RandomGenerator;

// GAで使用する疑似乱数発生器
public class QrankyRandom extends Random implements RandomGenerator {
	private static final long serialVersionUID = 3297438527562394311L;
}
