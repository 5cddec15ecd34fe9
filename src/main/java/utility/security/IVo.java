/*
 * Contract for verification objects: a hash string and a query-point check.
 */
package utility.security;

/**
 * 定义VO接口
 */
public interface IVo {
    public String getHashcode();

    public boolean ClientVerify(int q_x,int q_y);
}
