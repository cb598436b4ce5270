package jp.ixvidor.util;

/**
 * クラスの読み込みと型変換を行うユーティリティクラスです。
 */
public class ClassUtil {
    /**
     * 指定されたクラスローダから、基底クラスを継承したクラスを読み込みます。
     * 
     * @param <T>
     *            基底クラス
     * @param name
     *            クラスの完全修飾名
     * @param base
     *            基底クラス
     * @param loader
     *            クラスローダ
     * @return 読み込んだクラス
     * @throws ClassNotFoundException
     *             クラスが存在しないか、基底クラスを継承していない場合
     */
    public static <T> Class<? extends T> loadClass(String name, Class<T> base, ClassLoader loader)
            throws ClassNotFoundException {
        Class<?> clazz = Class.forName(name, true, loader);

        if (!base.isAssignableFrom(clazz)) {
            throw new ClassNotFoundException(String.format("%s is not a %s", name, base.getName())); //$NON-NLS-1$
        }

        return clazz.asSubclass(base);
    }

    /**
     * オブジェクトを呼び出し元の型に変換します。
     * 
     * @param <T>
     *            変換先の型
     * @param object
     *            オブジェクト
     * @return 変換したオブジェクト
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}
