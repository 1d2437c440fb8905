package com.elleno.onetalk.view;

import com.elleno.onetalk.util.TalkORMultipl3Presenter;

public abstract class AuxiLivePage extends TalkORMultipl3Presenter {
}
