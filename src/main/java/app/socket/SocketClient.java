package app.socket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * WebSocket客户端封装
 * <p>
 * 提供WebSocket连接的核心功能，支持多种构造方式
 * 
 */
public abstract class SocketClient extends WebSocketClient {

  /**
   * Log tag computed once per instance from the class name.
   */
  private final String tag = SocketClient.class.getSimpleName();

  /**
   * 构造WebSocket客户端（基础版本）
   * 
   * @param serverUri WebSocket服务器地址
   */
  public SocketClient( URI serverUri ) {
    // All constructors only forward to the base class, which owns connection setup.
    super( serverUri );
  }

  /**
   * 构造WebSocket客户端（自定义协议）
   * 
   * @param serverUri WebSocket服务器地址
   * @param draft     WebSocket协议版本
   */
  public SocketClient( URI serverUri , Draft draft ) {
    super( serverUri , draft );
  }

  /**
   * 构造WebSocket客户端（自定义请求头）
   * 
   * @param serverUri   WebSocket服务器地址
   * @param httpHeaders 自定义HTTP请求头
   */
  public SocketClient( URI serverUri , Map<String , String> httpHeaders ) {
    super( serverUri , httpHeaders );
  }

  /**
   * 构造WebSocket客户端（自定义协议和请求头）
   * 
   * @param serverUri   WebSocket服务器地址
   * @param protocolDraft     WebSocket协议版本
   * @param httpHeaders 自定义HTTP请求头
   */
  public SocketClient( URI serverUri , Draft protocolDraft , Map<String , String> httpHeaders ) {
    super( serverUri , protocolDraft , httpHeaders );
  }

  /**
   * 构造WebSocket客户端（完整配置）
   * 
   * @param serverUri      WebSocket服务器地址
   * @param protocolDraft        WebSocket协议版本
   * @param httpHeaders    自定义HTTP请求头
   * @param connectTimeout 连接超时时间（毫秒）
   */
  public SocketClient( URI serverUri , Draft protocolDraft , Map<String , String> httpHeaders ,
                       int connectTimeout ) {
    // Timeout is in milliseconds, as documented above, and is passed through unchanged.
    super( serverUri , protocolDraft , httpHeaders , connectTimeout );
  }

  /**
   * 动态设置WebSocket服务器地址
   * 
   * @param uri 新的WebSocket服务器地址
   */
  public void setUri( URI uri ) throws URISyntaxException {
    // Only replaces the stored address; an open connection keeps its old target until
    // reconnecting. Declares URISyntaxException though nothing here throws it.
    this.uri = uri;
  }

}
