package cn.ps1.aolai.service;

import org.springframework.stereotype.Service;

/**
 * HTTP调用服务: ThirdService注入, 尚无成员被调用
 */
@Service
public class HttpService {
}
